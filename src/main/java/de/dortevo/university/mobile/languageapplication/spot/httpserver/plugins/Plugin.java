/*
 * A contract for add-ons attached to a SpotHttpServer: one method to attach, one to detach.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.plugins;

import de.dortevo.university.mobile.languageapplication.spot.httpserver.SpotHttpServer;

public interface Plugin {
    void register(final SpotHttpServer spotHttpServer);
    void unregister();
}
