/*
 * View model with no state or behaviour beyond what BaseViewModel provides.
 */
package de.dortevo.university.mobile.languageapplication.ui.debug;

import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;

public class ReleaseNotesViewModel extends BaseViewModel {
    //<editor-fold desc="Construction">

    public ReleaseNotesViewModel() {
    }
    //</editor-fold>
}
