/*
 * State shared by the server and every handler it creates: the event subject plus string-keyed
 * token and extra maps. Only the events field can be reassigned.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver;

import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.Event;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;

public final class ServeShared {
    public PublishSubject<Event> events;
    public final Map<String, String> tokens;
    public final Map<String, Object> extras;

    public ServeShared(final PublishSubject<Event> events) {
        this.events = events;
        tokens = new HashMap<>();
        extras = new HashMap<>();
    }
}
