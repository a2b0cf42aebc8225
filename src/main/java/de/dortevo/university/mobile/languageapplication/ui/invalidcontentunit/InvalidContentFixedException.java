/*
 * Variant whose message carries mode "fixed"; InvalidContentUnitViewModel logs it when a refetched
 * unit resolves to a usable activity.
 */
package de.dortevo.university.mobile.languageapplication.ui.invalidcontentunit;

import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;

public class InvalidContentFixedException extends InvalidContentBaseException {
    public InvalidContentFixedException(ContentUnit contentUnit) {
        super("fixed", contentUnit);
    }
}
