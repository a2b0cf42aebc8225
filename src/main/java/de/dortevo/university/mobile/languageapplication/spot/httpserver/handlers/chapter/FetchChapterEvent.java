/*
 * Event for a single chapter fetch, holding the chapter id and optionally the chapter entity. The
 * handler creates it with the id only, so chapter starts as null. Each cloneWith overload returns
 * a new event that keeps the IP, date and id, and replaces either the user or the chapter. The
 * event can therefore be filled in step by step without being mutated.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.chapter;

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent;

import java.util.Date;

public class FetchChapterEvent extends ClientEvent {
    public static final String NAME = "fetchChapterEvent";

    public final Long chapterId;
    /**
     * Stays null until cloneWith(Chapter) produces a copy that holds it.
     */
    public final Chapter chapter;

    public FetchChapterEvent(String ip,
                             Long chapterId) {
        super(NAME, ip);

        this.chapterId = chapterId;
        this.chapter = null;
    }

    private FetchChapterEvent(String ip,
                              User user,
                              Date date,
                              Long chapterId,
                              Chapter chapter) {
        super(NAME, ip, user, date);

        this.chapterId = chapterId;
        this.chapter = chapter;
    }

    @Override
    protected String message() {
        // The message uses chapterId rather than chapter, so it works while chapter is still null.
        return "Client with ip: " +  ip + " fetched chapter " + chapterId;
    }

    @Override
    public FetchChapterEvent cloneWith(User user) {
        return new FetchChapterEvent(ip, user, date, chapterId, chapter);
    }

    public FetchChapterEvent cloneWith(Chapter chapter) {
        return new FetchChapterEvent(ip, user, date, chapterId, chapter);
    }
}
