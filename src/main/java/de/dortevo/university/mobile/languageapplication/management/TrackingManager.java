/*
 * Holds one public flag, trackRaoExceptions, which the constructor and reset() both set to true.
 */
package de.dortevo.university.mobile.languageapplication.management;

public class TrackingManager{
    public boolean trackRaoExceptions;

    public TrackingManager() {
        reset();
    }

    public void reset() {
        trackRaoExceptions = true;
    }
}
