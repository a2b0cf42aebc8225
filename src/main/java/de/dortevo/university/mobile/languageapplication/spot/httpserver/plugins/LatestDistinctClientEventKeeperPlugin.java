/*
 * Remembers the latest client event and the latest score-log-complete event for each user seen on
 * the server's event subject, and can replay them on demand. register stores the server and
 * subscribes the keeper to its events. repeat pushes each kept event back into that same subject,
 * so current subscribers receive it again. repeat does nothing before register, and after
 * unregister it finds nothing to send.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.plugins;

import de.dortevo.university.mobile.languageapplication.spot.httpserver.SpotHttpServer;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.Event;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.tools.eventkeeper.LatestDistinctClientEventKeeper;

import io.reactivex.rxjava3.subjects.PublishSubject;

public class LatestDistinctClientEventKeeperPlugin implements Plugin {
    private SpotHttpServer spotHttpServer;
    private final LatestDistinctClientEventKeeper latestDistinctClientEventKeeperEventKeeper =
            new LatestDistinctClientEventKeeper();

    @Override
    public void register(final SpotHttpServer spotHttpServer) {
        this.spotHttpServer = spotHttpServer;
        latestDistinctClientEventKeeperEventKeeper.register(spotHttpServer.getEvents());
    }

    @Override
    public void unregister() {
        latestDistinctClientEventKeeperEventKeeper.unregister();
    }

    public void repeat() {
        if (spotHttpServer != null) {
            PublishSubject<Event> events = spotHttpServer.getEvents();

            // list returns a fresh copy. PublishSubject delivers synchronously, so each onNext
            // here runs the keeper again while the loop is still going. That re-run puts the same
            // event under the same user id, and the loop only reads the copy.
            for (Event event: latestDistinctClientEventKeeperEventKeeper.list()) {
                events.onNext(event);
            }
        }
    }
}
