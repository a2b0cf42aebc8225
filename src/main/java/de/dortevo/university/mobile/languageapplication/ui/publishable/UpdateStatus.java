/*
 * Mutable holder pairing an int status code with a float progress value.
 */
package de.dortevo.university.mobile.languageapplication.ui.publishable;

public class UpdateStatus {

    public int status;
    public float progress;

    public UpdateStatus(int status, float progress) {
        this.status = status;
        this.progress = progress;
    }
}
