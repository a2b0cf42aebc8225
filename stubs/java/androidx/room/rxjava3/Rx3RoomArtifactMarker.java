/*
 * Stand-in for androidx.room:room-rxjava3 (2.8.4), which the registry here does not serve.
 * Room's processor accepts RxJava 3 return types only when this class is on the class path.
 */
package androidx.room.rxjava3;

public final class Rx3RoomArtifactMarker {
    private Rx3RoomArtifactMarker() {
    }
}
