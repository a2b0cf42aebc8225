/*
 * Keeps a chosen subset of the events seen on a subject between register and unregister, and
 * returns them through list.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.tools.eventkeeper;

import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.Event;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.List;

public interface EventKeeper {
    void register(final PublishSubject<Event> events);
    void unregister();

    List<Event> list();
}
