/*
 * Bundles an int resource id with three ParameterizedMessage texts (title, body and footer) in
 * final fields; ParameterizedDialogues.info publishes values of this type.
 */
package de.dortevo.university.mobile.languageapplication.ui.publishable;

@SuppressWarnings("WeakerAccess")
public class Dialogue {

    public final int lottieResource;
    public final ParameterizedMessage title;
    public final ParameterizedMessage body;
    public final ParameterizedMessage footer;

    public Dialogue(int lottieResource, ParameterizedMessage title, ParameterizedMessage body, ParameterizedMessage footer) {
        this.lottieResource = lottieResource;
        this.title = title;
        this.body = body;
        this.footer = footer;
    }
}
