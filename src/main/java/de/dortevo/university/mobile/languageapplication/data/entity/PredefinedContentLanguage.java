/*
 * Describes a content language by two codes held side by side, one in the app's own scheme and one
 * for dictionary lookups. Its name is a ParameterizedMessage rather than a plain string.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

public class PredefinedContentLanguage implements DataEntity {

    public final String dortevoLanguageCode;

    public final String dictionaryLanguageCode;

    public final ParameterizedMessage name;

    public PredefinedContentLanguage(
            final String dortevoLanguageCode,
            final String dictionaryLanguageCode,
            final ParameterizedMessage name) {

        this.dortevoLanguageCode = dortevoLanguageCode;
        this.dictionaryLanguageCode = dictionaryLanguageCode;
        this.name = name;
    }
}
