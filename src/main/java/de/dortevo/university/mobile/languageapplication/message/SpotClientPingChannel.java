/*
 * Publishes ping responses and watches them for a long run of lost pings. Each notify first
 * forwards the response, then updates when the lost run began, and pushes true on
 * inactiveForTooLong once that run lasts five minutes or more.
 */
package de.dortevo.university.mobile.languageapplication.message;

import de.dortevo.university.mobile.languageapplication.data.entity.PingResponse;
import de.dortevo.university.mobile.languageapplication.data.tools.PingResponses;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.util.Date;

public class SpotClientPingChannel extends MessageChannel<PingResponse> {
    private static final PingResponse DEFAULT = new PingResponse(0L, 0);

    public final BehaviorSubject<Boolean> inactiveForTooLong = BehaviorSubject.create();
    private Date pingInactiveSince;

    @Override
    protected BehaviorSubject<PingResponse> source() {
        return BehaviorSubject.createDefault(DEFAULT);
    }

    @Override
    public Observable<PingResponse> observable() {
        // Filters on quality alone, so any real response whose quality is 0 is dropped along with
        // the placeholder.
        return source.filter(data -> data.quality != DEFAULT.quality);
    }

    @Override
    public void notify(PingResponse data) {
        source.onNext(data);

        checkForStuckSpotClient(data);
    }

    @Override
    public void reset() {
        source.onNext(DEFAULT);
    }

    /**
     * Overridable, so the clock the inactivity check reads can be replaced.
     */
    protected Date getTime() {
        return new Date();
    }

    protected void checkForStuckSpotClient(final PingResponse data) {
        if (PingResponses.isLost(data)) {
            if (pingInactiveSince == null) {
                pingInactiveSince = getTime();
            } else {
                Date now = getTime();

                long diff = now.getTime() - pingInactiveSince.getTime();
                // five minutes
                long limit = 300000L;

                // Example: a first lost ping at 0 ms starts the run; a lost ping at 299,999 ms
                // emits nothing, one at 300,000 ms emits true, and because the start time is kept,
                // every later lost ping emits true again until a non-lost ping clears it.
                if (diff >= limit) {
                    inactiveForTooLong.onNext(true);
                }
            }
        } else {
            pingInactiveSince = null;
        }
    }
}
