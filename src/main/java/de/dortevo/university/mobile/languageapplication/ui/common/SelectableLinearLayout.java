package de.dortevo.university.mobile.languageapplication.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A row that can be checked, as list items with choice mode. Each change of the checked state is
 * handed to onSelect; the drawable state gets android:state_checked.
 */
public abstract class SelectableLinearLayout extends LinearLayout implements Checkable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean checked;

    public SelectableLinearLayout(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    protected abstract void onSelect(boolean checked);

    @Override
    public void setChecked(final boolean checked) {
        this.checked = checked;
        onSelect(checked);
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(final int extraSpace) {
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            View.mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
