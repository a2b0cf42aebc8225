// Stand-in for Play Core 1.10 in-app update (com.google.android.play:core), which the registry here does not serve.
// Play Core 1.10 had its own task listeners; here getAppUpdateInfo() hands out a play-services Task (the form
// MainViewModel calls), so this listener is the play-services one under the Play Core name (the form InAppUpdate uses).
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> extends com.google.android.gms.tasks.OnSuccessListener<ResultT> {
}
