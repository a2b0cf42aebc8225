/*
 * Holds two ParameterizedMessages channels named top and bottom, created together so each instance
 * owns its own pair.
 */
package de.dortevo.university.mobile.languageapplication.ui.publishable;

@SuppressWarnings("WeakerAccess")
public class ParameterizedMessagesSpots {

    public final ParameterizedMessages top;
    public final ParameterizedMessages bottom;

    public ParameterizedMessagesSpots() {
        this.top = new ParameterizedMessages();
        this.bottom = new ParameterizedMessages();
    }
}
