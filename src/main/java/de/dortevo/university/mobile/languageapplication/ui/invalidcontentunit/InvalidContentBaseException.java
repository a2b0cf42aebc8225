/*
 * Unchecked exception base whose message names a mode and lists the content unit's id, storyline
 * id, slideshow id, content URL and zipped URL.
 */
package de.dortevo.university.mobile.languageapplication.ui.invalidcontentunit;

import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;

public abstract class InvalidContentBaseException extends RuntimeException {
    public InvalidContentBaseException(String mode, ContentUnit contentUnit) {
        // A null content unit is allowed: each field then prints as the text null, e.g. "Invalid
        // Content Unit *remains* with id: null; storyline_id: null; …".
        super("Invalid Content Unit *" + mode + "* with id: " +
                (contentUnit == null ? "null" : contentUnit.id) +
                "; storyline_id: " +
                (contentUnit == null ? "null" : contentUnit.storylineId) +
                "; slideshow_id: " +
                (contentUnit == null ? "null" : contentUnit.slideshowId) +
                "; url: " +
                (contentUnit == null ? "null" : contentUnit.contentUrl) +
                "; zipped_url: " +
                (contentUnit == null ? "null" : contentUnit.zippedContentUrl)
        );
    }
}
