/*
 * Lists the named switches that Features parses from text and RuntimeFeatures holds as enabled.
 */
package de.dortevo.university.mobile.languageapplication.feature;

public enum Feature {
    noAnonymousUsers,
    keepUserSession,
    noDownloads,

    undefined
}
