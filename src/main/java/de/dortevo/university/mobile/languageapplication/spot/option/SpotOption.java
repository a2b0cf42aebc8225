/*
 * Key names accepted by SpotOptions.parse, matched exactly through valueOf.
 */
package de.dortevo.university.mobile.languageapplication.spot.option;

public enum SpotOption {
    assetsRedirectPath,
    flushLocalStorage,
    applicationLanguage,
    subject,
    undefined;
}
