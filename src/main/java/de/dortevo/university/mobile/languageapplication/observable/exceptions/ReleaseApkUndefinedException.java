/*
 * Unchecked IllegalStateException with a fixed message saying the release APK is undefined.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class ReleaseApkUndefinedException extends IllegalStateException {

    public ReleaseApkUndefinedException() {
        super("Release Apk is undefined");
    }

}
