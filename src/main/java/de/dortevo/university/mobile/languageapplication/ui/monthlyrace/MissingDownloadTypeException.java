package de.dortevo.university.mobile.languageapplication.ui.monthlyrace;

import de.dortevo.university.mobile.languageapplication.data.entity.DownloadableType;

/**
 * An exception which gets thrown if the resource for a download type is missing.
 */
public class MissingDownloadTypeException extends Exception {

    public MissingDownloadTypeException(final DownloadableType downloadableType) {
        // A null type gives "not set" in the message; otherwise id, name and assetId, separated by
        // single spaces.
        super("resource for this download type is missing: " + (downloadableType != null ? downloadableType.id
                + " " + downloadableType.name + " " + downloadableType.assetId : "not set"));
    }
}
