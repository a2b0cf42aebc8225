/*
 * A view model that declares no members, so everything it does comes from BaseViewModel.
 */
package de.dortevo.university.mobile.languageapplication.ui.debug.crashlist;

import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;

public class CrashListViewModel extends BaseViewModel {
}
