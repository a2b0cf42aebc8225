/*
 * Holds one immutable row of a monthly race leaderboard: an icon resource id or a bitmap, a name,
 * a score and whether the row is the current user's. The two empty factories build placeholder
 * rows with no name, score 0 and isEmpty set, while the public constructor always builds a filled
 * row.
 */
package de.dortevo.university.mobile.languageapplication.ui.monthlyrace;

import android.graphics.Bitmap;

/**
 * Represents a race score of a monthly race.
 */
public class RaceScore {

    public final int icon;
    public final Bitmap bitmap;
    public final String name;
    public final int score;
    public final boolean isCurrentUser;
    /**
     * True only for rows made by either empty factory, so callers can tell placeholders apart from
     * real scores.
     */
    public final boolean isEmpty;

    public static RaceScore empty(final int icon) {
        return new RaceScore(icon);
    }

    public static RaceScore empty(final Bitmap bitmap) {
        return new RaceScore(bitmap);
    }

    private RaceScore(final int icon) {
        this.icon = icon;
        this.bitmap = null;
        this.name = null;
        this.score = 0;
        this.isCurrentUser = false;
        this.isEmpty = true;
    }

    private RaceScore(final Bitmap bitmap) {
        this.icon = 0;
        this.bitmap = bitmap;
        this.name = null;
        this.score = 0;
        this.isCurrentUser = false;
        this.isEmpty = true;
    }

    public RaceScore(int icon, Bitmap bitmap, String name, int score, boolean isCurrentUser) {
        this.icon = icon;
        this.bitmap = bitmap;
        this.name = name;
        this.score = score;
        this.isCurrentUser = isCurrentUser;
        this.isEmpty = false;
    }
}
