/*
 * Unchecked IllegalStateException with a fixed message saying the avatar offline bundle is
 * undefined.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class AvatarOfflineBundleUndefinedException extends IllegalStateException {

    public AvatarOfflineBundleUndefinedException() {
        super("Avatar Offline Bundle is undefined");
    }

}
