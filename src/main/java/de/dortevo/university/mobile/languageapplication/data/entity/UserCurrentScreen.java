package de.dortevo.university.mobile.languageapplication.data.entity;

/**
 * Where a student currently is in the app, as reported to the classroom server.
 */
public class UserCurrentScreen implements DataEntity {
    public final int index;
    public final String title;

    public UserCurrentScreen(final int index, final String title) {
        this.index = index;
        this.title = title;
    }
}
