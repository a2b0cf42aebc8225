/*
 * A view model that adds nothing to BaseViewModel; its constructor only calls the superclass
 * constructor.
 */
package de.dortevo.university.mobile.languageapplication.ui.tutorial;

import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;

public class TutorialViewModel extends BaseViewModel {

    public TutorialViewModel() {
        super();

        /**
         * this is kept empty
         */
    }

}
