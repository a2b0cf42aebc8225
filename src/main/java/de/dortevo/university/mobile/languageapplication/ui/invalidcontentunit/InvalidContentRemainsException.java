/*
 * Variant whose message carries mode "remains"; InvalidContentUnitViewModel logs it whenever
 * navigation cannot proceed, including with no unit at all.
 */
package de.dortevo.university.mobile.languageapplication.ui.invalidcontentunit;

import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;

public class InvalidContentRemainsException extends InvalidContentBaseException {
    public InvalidContentRemainsException(ContentUnit contentUnit) {
        super("remains", contentUnit);
    }
}
