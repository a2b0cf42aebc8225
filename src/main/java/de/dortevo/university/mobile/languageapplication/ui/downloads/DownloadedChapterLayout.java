/*
 * Selectable row for a downloaded chapter whose onSelect hook ignores check changes, so only the
 * behavior inherited from SelectableLinearLayout applies.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads;

import android.content.Context;
import android.util.AttributeSet;

import de.dortevo.university.mobile.languageapplication.ui.common.SelectableLinearLayout;

public class DownloadedChapterLayout extends SelectableLinearLayout
{
    public DownloadedChapterLayout(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    @Override
    protected void onSelect(boolean checked)
    {
        // do nothing
    }
}
