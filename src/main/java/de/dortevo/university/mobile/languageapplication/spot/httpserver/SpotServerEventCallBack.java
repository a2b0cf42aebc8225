/*
 * Callback interface with a single method that is handed a ClientEvent.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver;

import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

public interface SpotServerEventCallBack {
	void onSpotServerEvent(final ClientEvent event);
}
