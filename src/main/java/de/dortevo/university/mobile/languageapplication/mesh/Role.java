/*
 * String constants naming the client, server, spectator and collector roles. The private
 * constructor prevents instantiation.
 */
package de.dortevo.university.mobile.languageapplication.mesh;

public final class Role {

    public static final String CLIENT = "client";
    public static final String SERVER = "server";

    public static final String SPECTATOR = "spectator";
    public static final String COLLECTOR = "collector";

    private Role() {
    }
}
