/*
 * A linear layout that inherits its selectable behaviour from SelectableLinearLayout; its onSelect
 * override is empty, so selecting or unselecting it runs no extra code here.
 */
package de.dortevo.university.mobile.languageapplication.ui.languagepicker;

import android.content.Context;
import android.util.AttributeSet;

import de.dortevo.university.mobile.languageapplication.ui.common.SelectableLinearLayout;

public class LanguagePickerLayout extends SelectableLinearLayout {
    public LanguagePickerLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSelect(final boolean isChecked) {

    }
}
