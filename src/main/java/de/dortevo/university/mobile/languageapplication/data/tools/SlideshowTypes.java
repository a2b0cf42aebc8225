/*
 * Holds the slideshow type names as string constants; the private constructor means they are
 * reached only through these static fields.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

public class SlideshowTypes {
    public static final String SLIDESHOW_TYPE_GAME = "GAME";
    public static final String SLIDESHOW_TYPE_INTERACTION = "INTERACTION";
    public static final String SLIDESHOW_TYPE_PRESENTATION = "PRESENTATION";
    public static final String SLIDESHOW_TYPE_QUIZ = "QUIZ";
    public static final String SLIDESHOW_TYPE_QUIZ_UNLIMITED = "QUIZ_UNLIMITED";
    public static final String SLIDESHOW_TYPE_UNDEFINED = "UNDEFINED";

    private SlideshowTypes() {
    }
}
