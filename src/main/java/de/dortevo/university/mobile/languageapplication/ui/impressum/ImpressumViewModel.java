/*
 * View model adding no members beyond what BaseViewModel already provides.
 */
package de.dortevo.university.mobile.languageapplication.ui.impressum;

import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;

public class ImpressumViewModel extends BaseViewModel {
}
