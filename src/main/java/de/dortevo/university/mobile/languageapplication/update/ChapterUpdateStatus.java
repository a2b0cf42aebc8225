/*
 * Integer codes for the stages a chapter update check passes through, ending in one of three
 * outcomes; only the error code is negative.
 */
package de.dortevo.university.mobile.languageapplication.update;

import java.util.Arrays;
import java.util.List;

public final class ChapterUpdateStatus {
    public static final int STATUS_ERROR = -1;
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_FETCHING_ACTIVE_SUBJECT = 1;
    public static final int STATUS_FETCHING_FROM_DATA = 2;
    public static final int STATUS_FETCHING_FROM_API = 3;
    public static final int STATUS_COMPARING = 4;
    public static final int STATUS_UPDATES_AVAILABLE = 5;
    public static final int STATUS_UPDATES_NOT_AVAILABLE = 6;


    /**
     * Lists the outcomes that end a check; any other code means the check is still running or
     * idle.
     */
    public static final List<Integer> TERMINATION_STATUSES = Arrays.asList(
            STATUS_ERROR,
            STATUS_UPDATES_NOT_AVAILABLE,
            STATUS_UPDATES_AVAILABLE
    );


    private ChapterUpdateStatus() {

    }
}
