/*
 * Records the most recent ClientEvent for each user id, and separately the most recent
 * ScoreLogCompleteEvent, from a subject's stream. register subscribes and hands the subscription
 * to the inherited composite. unregister empties both maps and clears that composite. Events whose
 * user is null, and any other event type, are ignored. ScoreLogCompleteEvent is tested first, so
 * such an event lands only in its own map, whatever its type hierarchy.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.tools.eventkeeper;

import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.Event;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.score.ScoreLogCompleteEvent;
import de.dortevo.university.mobile.languageapplication.tools.Subscribable;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LatestDistinctClientEventKeeper
        extends Subscribable
        implements EventKeeper {
    /**
     * Keyed by user id. A later event for the same id replaces the earlier one, so each user has
     * at most one entry per map.
     */
    private Map<String, Event> events = new HashMap<>();
    private Map<String, ScoreLogCompleteEvent> scoreLogCompleteEvents = new HashMap<>();

    public void register(final PublishSubject<Event> events) {
        // A new map on each register drops client events kept by an earlier registration; the
        // score-log map is left as it is.
        this.events = new HashMap<>();

        subscription(events.subscribe(new Consumer<Event>() {
            @Override
            public void accept(final Event event) throws Throwable {
                if (event instanceof ScoreLogCompleteEvent) {
                    ScoreLogCompleteEvent scoreLogCompleteEvent = (ScoreLogCompleteEvent) event;

                    if (scoreLogCompleteEvent.user != null) {
                        scoreLogCompleteEvents.put(scoreLogCompleteEvent.user.userId, scoreLogCompleteEvent);
                    }
                } else if (event instanceof ClientEvent) {
                    ClientEvent clientEvent = (ClientEvent) event;

                    if (clientEvent.user != null) {
                        // The outer-class qualifier is needed because register's parameter, also
                        // named events, would otherwise resolve here.
                        LatestDistinctClientEventKeeper.this.events.put(clientEvent.user.userId, clientEvent);
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(final Throwable throwable) throws Throwable {

            }
        }));
    }

    public void unregister() {
        events.clear();
        scoreLogCompleteEvents.clear();
        dispose();
    }

    /**
     * Builds a new list with client events first and score-log events after, each group in HashMap
     * iteration order; changing the list leaves the maps untouched.
     */
    public List<Event> list() {
        List<Event> list = new ArrayList<>();

        list.addAll(events.values());
        list.addAll(scoreLogCompleteEvents.values());

        return list;
    }
}
