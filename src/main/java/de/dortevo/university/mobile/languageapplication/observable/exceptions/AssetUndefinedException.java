/*
 * Unchecked IllegalStateException with a fixed message saying the asset is undefined.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class AssetUndefinedException extends IllegalStateException {

    public AssetUndefinedException() {
        super("Asset is undefined");
    }

}
