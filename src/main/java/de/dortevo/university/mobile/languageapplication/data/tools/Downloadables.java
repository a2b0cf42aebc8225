/*
 * Holds the download type names as static string constants in a class that cannot be instantiated.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

public class Downloadables {
    public static final String TYPE_LIBRARY = "LIBRARY";
    public static final String TYPE_GAMES = "GAMES";
    public static final String TYPE_FLASHCARDS = "FLASHCARDS";
    public static final String TYPE_TEACHER_GUIDELINE = "TEACHER_GUIDELINE";

    private Downloadables() {}
}
