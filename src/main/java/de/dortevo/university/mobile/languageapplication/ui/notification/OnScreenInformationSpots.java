/*
 * Holds two final OnScreenInformation references, one for the top spot and one for the bottom
 * spot, both set in the constructor.
 */
package de.dortevo.university.mobile.languageapplication.ui.notification;

public class OnScreenInformationSpots {
    public final OnScreenInformation top;
    public final OnScreenInformation bottom;

    public OnScreenInformationSpots(
            final OnScreenInformation top,
            final OnScreenInformation bottom
    ) {
        this.top = top;
        this.bottom = bottom;
    }
}
