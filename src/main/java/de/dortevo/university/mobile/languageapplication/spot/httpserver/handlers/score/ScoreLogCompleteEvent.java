/*
 * Event raised once a score log has been written, named "scoreCompleteEvent", carrying the
 * ScoreLog and optionally a ContentUnit. The public constructor leaves contentUnit null. The
 * cloneWith overloads go through the private constructor, which copies the ip, scoreLog and
 * original date while replacing either the user or the content unit. message() reports value /
 * calculated, or notes when the log is null.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.score;

import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreLog;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

public class ScoreLogCompleteEvent extends ClientEvent {
    public static final String NAME = "scoreCompleteEvent";

    public final ScoreLog scoreLog;
    public final ContentUnit contentUnit;

    public ScoreLogCompleteEvent(final String ip, final User user, final ScoreLog scoreLog) {
        super(NAME, ip, user);

        this.scoreLog = scoreLog;
        this.contentUnit = null;
    }

    /**
     * Passes the existing date to ClientEvent so clones keep the original event time.
     */
    private ScoreLogCompleteEvent(final String ip, final User user, final ScoreLog scoreLog, final ContentUnit contentUnit, final Date date) {
        super(NAME, ip, user, date);

        this.scoreLog = scoreLog;
        this.contentUnit = contentUnit;
    }

    @Override
    protected String message() {
        if (scoreLog != null) {
            return "Client with ip: " + ip + " completed a lesson and earned " + scoreLog.value + " / " + scoreLog.calculated;
        } else {
            return "Client with ip: " + ip + " completed a lesson and score log is undefined";
        }
    }

    @Override
    public ScoreLogCompleteEvent cloneWith(final User user) {
        return new ScoreLogCompleteEvent(ip, user, scoreLog, contentUnit, date);
    }

    public ScoreLogCompleteEvent cloneWith(final ContentUnit contentUnit) {
        return new ScoreLogCompleteEvent(ip, user, scoreLog, contentUnit, date);
    }
}
