/*
 * Holds the chapters an update would add, update and remove, and renders them as the three
 * arguments of a localized changelog message.
 */
package de.dortevo.university.mobile.languageapplication.update;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import java.util.List;

public class ChaptersUpdateDifference {
    public final List<Chapter> toBeAdded;
    public final List<Chapter> toBeUpdated;
    public final List<Chapter> toBeRemoved;


    public ChaptersUpdateDifference(
            final List<Chapter> toBeAdded,
            final List<Chapter> toBeUpdated,
            final List<Chapter> toBeRemoved
    ) {
        this.toBeAdded = toBeAdded;
        this.toBeUpdated = toBeUpdated;
        this.toBeRemoved = toBeRemoved;
    }


    /**
     * Fills the arguments in the order added, updated, removed.
     */
    public ParameterizedMessage getMessage() {
        return new ParameterizedMessage(
                R.string.downloader_update_changelog,
                new Object[]{
                        toString(toBeAdded),
                        toString(toBeUpdated),
                        toString(toBeRemoved)
                }
        );
    }

    /**
     * Builds a two-space indented, comma-separated list of titles, or "--" when the list is empty:
     * titles A and B give "  A, B", and no chapters give "  --".
     */
    private String toString(final List<Chapter> chapters) {
        StringBuilder stringBuilder = new StringBuilder();

        int i = 0;
        int size = chapters.size();

        stringBuilder.append("  ");
        if (size > 0) {
            for (Chapter chapter: chapters) {
                i++;

                stringBuilder.append(chapter.title);
                // i counts the titles written so far, so no separator follows the last one.
                stringBuilder.append((i != size) ? ", " : "");
            }
        } else {
            stringBuilder.append("--");
        }

        return stringBuilder.toString();
    }
}
