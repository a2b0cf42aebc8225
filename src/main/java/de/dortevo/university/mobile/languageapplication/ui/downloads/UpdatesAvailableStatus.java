/*
 * Immutable pair of a subject id and a status string, both fixed once by the constructor.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads;

public final class UpdatesAvailableStatus {
    public final long subjectId;
    public final String status;

    public UpdatesAvailableStatus(long subjectId, String status) {
        this.subjectId = subjectId;
        this.status = status;
    }
}
