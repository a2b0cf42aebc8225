/*
 * Maps an action name to the matching ChapterAction subclass.
 */
package de.dortevo.university.mobile.languageapplication.update;

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;

public class ChapterActionFactory {

    private ChapterActionFactory() {

    }

    /**
     * Compares the name with the ACTION_ constants. An unknown name yields null, and a null name
     * throws NullPointerException because equals is called on it.
     */
    public static ChapterAction get(final String action, final Chapter chapter) {
        if (action.equals(ChapterAction.ACTION_ADD)) {
            return new ChapterAddAction(chapter);
        } else if (action.equals(ChapterAction.ACTION_UPDATE)) {
            return new ChapterUpdateAction(chapter);
        } else if (action.equals(ChapterAction.ACTION_REMOVE)) {
            return new ChapterRemoveAction(chapter);
        }

        return null;
    }

}
