// Stand-in for Play Core 1.10 in-app update (com.google.android.play:core), which the registry here does not serve.
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
