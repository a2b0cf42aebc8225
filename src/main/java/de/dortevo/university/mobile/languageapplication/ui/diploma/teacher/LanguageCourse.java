/*
 * Pairs a display name with the language code it stands for, as used for course and UI-language
 * choices.
 */
package de.dortevo.university.mobile.languageapplication.ui.diploma.teacher;

public class LanguageCourse {
    public final String name;
    public final String languageCode;

    public LanguageCourse(String name, String languageCode) {
        this.name = name;
        this.languageCode = languageCode;
    }
}
