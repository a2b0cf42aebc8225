/*
 * Classifies events by exact runtime class: isExtraDetailed returns true only when the event's
 * class is one of the four listed fetch event classes. The check uses ==, so a subclass of a
 * listed class does not match, and a null event throws NullPointerException.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.event;

import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.assets.FetchAssetDataEvent;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.assets.FetchAssetEvent;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.storyline.FetchStorylineEvent;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user.FetchProfilesEvent;

import java.util.Arrays;
import java.util.List;

public final class EventGroups {
    private static final List<Class<? extends Event>> EXTRA_DETAILED = Arrays.asList(
        FetchProfilesEvent.class,

        FetchAssetEvent.class,
        FetchAssetDataEvent.class,
        FetchStorylineEvent.class);

    private EventGroups() {
    }

    public static boolean isExtraDetailed(Event event) {
        for (Class c : EXTRA_DETAILED) {
            if (event.getClass() == c) return true;
        }

        return false;
    }
}
