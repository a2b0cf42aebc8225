/*
 * Holds one public, mutable static AssetsRedirectPath, and the private constructor prevents
 * instances.
 */
package de.dortevo.university.mobile.languageapplication.observable.assets;

import de.dortevo.university.mobile.languageapplication.data.entity.AssetsRedirectPath;

@SuppressWarnings("WeakerAccess")
public final class AssetsRegister {
    public static AssetsRedirectPath assetsRedirectPath;

    private AssetsRegister() {
    }
}
