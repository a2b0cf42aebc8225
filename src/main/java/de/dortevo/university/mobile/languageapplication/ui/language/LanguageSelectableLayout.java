/*
 * Selectable row for a language that copies its checked state into the view's selected state each
 * time the base class reports a check change.
 */
package de.dortevo.university.mobile.languageapplication.ui.language;

import android.content.Context;
import android.util.AttributeSet;

import de.dortevo.university.mobile.languageapplication.ui.common.SelectableLinearLayout;

public class LanguageSelectableLayout extends SelectableLinearLayout
{
    public LanguageSelectableLayout(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    /**
     * Reads isChecked() instead of the passed flag, so selected always ends equal to the current
     * checked state.
     */
    @Override
    protected void onSelect(boolean checked)
    {
        if (isChecked())
        {
            this.setSelected(true);
        }
        else
        {
            this.setSelected(false);
        }
    }
}
