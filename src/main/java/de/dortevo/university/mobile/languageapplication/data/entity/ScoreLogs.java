/*
 * Groups a user with that user's list of ScoreLog rows, both held as passed.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import java.util.List;

public class ScoreLogs implements DataEntity {

    public final User user;

    public final List<ScoreLog> list;

    public ScoreLogs(final User user, final List<ScoreLog> list) {
        this.user = user;
        this.list = list;
    }
}
