/*
 * Callback that receives submitted results as a single string.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumerkitwrapper;

public interface ResultProvider {
    void onResultSubmit(String results);
}
