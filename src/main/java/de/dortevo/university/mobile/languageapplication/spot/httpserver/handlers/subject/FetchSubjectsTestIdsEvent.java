/*
 * Event posted when a client fetches subject test ids; it records the client ip, the language code
 * and the chapter index.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.subject;

import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

public class FetchSubjectsTestIdsEvent extends ClientEvent {

    public final static String NAME = "fetchSubjectsTestIdsEvent";

    /**
     * Holds the request's languageCode value as passed to the constructor, which may be null.
     */
    public final String language;
    public final long chapterIndex;

    public FetchSubjectsTestIdsEvent(String ip, String language, long chapterIndex) {
        super(NAME, ip);

        this.language = language;
        this.chapterIndex = chapterIndex;
    }

    /**
     * Used only by cloneWith, so the copy keeps the original date, language and chapter index.
     */
    private FetchSubjectsTestIdsEvent(String ip,
                                      String language,
                                      long chapterIndex,
                                      User user,
                                      Date date) {
        super(NAME, ip, user, date);

        this.language = language;
        this.chapterIndex = chapterIndex;
    }

    @Override
    protected String message() {
        return "Client with ip: "
                + ip + " fetched subjects test ids for " + language + " " + chapterIndex;
    }

    @Override
    public FetchSubjectsTestIdsEvent cloneWith(User user) {
        return new FetchSubjectsTestIdsEvent(ip, language, chapterIndex, user, date);
    }

}
