/*
 * Adds no state or behavior of its own; the only constructor just calls the BaseViewModel
 * constructor.
 */
package de.dortevo.university.mobile.languageapplication.ui.crashlist;

import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;

public class CrashListViewModel extends BaseViewModel
{
    public CrashListViewModel()
    {
        super();
    }
}
