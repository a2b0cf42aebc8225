/*
 * Variant whose message carries mode "located"; InvalidContentUnitViewModel logs it right after
 * fetching a unit, before deleting it.
 */
package de.dortevo.university.mobile.languageapplication.ui.invalidcontentunit;

import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;

public class InvalidContentLocatedException extends InvalidContentBaseException {
    public InvalidContentLocatedException(ContentUnit contentUnit) {
        super("located", contentUnit);
    }
}
