/*
 * Callback with no arguments, run whenever its caller chooses.
 */
package de.dortevo.university.mobile.languageapplication.ui.common;

public interface OnLatterAction {
	void perform();
}
