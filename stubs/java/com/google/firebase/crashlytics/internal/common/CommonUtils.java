// Stand-in for Crashlytics' internal com.google.firebase.crashlytics.internal.common.CommonUtils (firebase-crashlytics
// is not served by the registry here). Only isRooted(), which the debug menu shows.
package com.google.firebase.crashlytics.internal.common;

import android.os.Build;

import java.io.File;

public final class CommonUtils {
    private CommonUtils() {
    }

    /** A device counts as rooted when its build is signed with test keys or an su binary exists. */
    public static boolean isRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        return new File("/system/xbin/su").exists() || new File("/system/bin/su").exists();
    }
}
