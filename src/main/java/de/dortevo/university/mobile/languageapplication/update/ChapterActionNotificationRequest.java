/*
 * Pairs a chapter action with a notification code it emitted; the no-argument form is the empty
 * request.
 */
package de.dortevo.university.mobile.languageapplication.update;

public class ChapterActionNotificationRequest {

    public final ChapterAction chapterAction;
    public final int notification;

    public ChapterActionNotificationRequest() {
        chapterAction = null;
        notification = 0;
    }

    public ChapterActionNotificationRequest(
            final ChapterAction chapterAction,
            final int notification
    ) {
        this.chapterAction = chapterAction;
        this.notification = notification;
    }

    /**
     * Empty when the action is null or the code is 0. Every ChapterAction's notification subject
     * starts at 0.
     */
    public boolean isEmpty() {
        return chapterAction == null || notification == 0;
    }

}
