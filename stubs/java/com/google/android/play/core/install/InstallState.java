// Stand-in for Play Core 1.10 in-app update (com.google.android.play:core), which the registry here does not serve.
// Only the members the app calls.
package com.google.android.play.core.install;

public class InstallState {
    private final int installStatus;

    public InstallState(int installStatus) {
        this.installStatus = installStatus;
    }

    public int installStatus() {
        return installStatus;
    }
}
