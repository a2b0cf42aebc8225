// Stand-in for Play Core 1.10 in-app update (com.google.android.play:core), which the registry here does not serve.
// Only the members the app calls.
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {
    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager(context.getApplicationContext());
    }
}
