/*
 * Checks the status string of a batch response; isFinished is true only for an exact FINISHED
 * status.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

import de.dortevo.university.mobile.languageapplication.data.entity.UserBatchResponse;

/** @noinspection unused*/
public class UserBatchResponses {
    public static String STATUS_ACCEPTED = "ACCEPTED";
    public static String STATUS_IN_PROGRESS = "IN_PROGRESS";
    public static String STATUS_FINISHED = "FINISHED";

    private UserBatchResponses() {
    }

    public static boolean isFinished(final UserBatchResponse response) {
        // A null response gives false, but a non-null response must carry a non-null status.
        return response != null && response.status.equals(STATUS_FINISHED);
    }
}
