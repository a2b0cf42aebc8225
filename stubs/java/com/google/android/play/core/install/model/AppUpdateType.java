// Stand-in for Play Core 1.10 in-app update (com.google.android.play:core), which the registry here does not serve.
package com.google.android.play.core.install.model;

public final class AppUpdateType {
    public static final int FLEXIBLE = 0;
    public static final int IMMEDIATE = 1;

    private AppUpdateType() {
    }
}
