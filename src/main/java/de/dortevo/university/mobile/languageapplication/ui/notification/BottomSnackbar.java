/*
 * Positions each snackbar built by BaseSnackbar at the bottom of its parent, full width and
 * without elevation. It returns the root view so the base class can style it.
 */
package de.dortevo.university.mobile.languageapplication.ui.notification;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.material.snackbar.Snackbar;

/**
 * Shows the snackbars at the bottom of the screen.
 */
public class BottomSnackbar extends BaseSnackbar {

    public BottomSnackbar(Context context, final Resources resources) {
        super(context, resources);
    }

    @Override
    protected View setSnackBarView(final Snackbar snackbar) {
        final View view = snackbar.getView();
        view.setElevation(0);
        // The cast needs the snackbar's parent to lay it out with FrameLayout parameters; any
        // other type throws ClassCastException.
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;

        view.setLayoutParams(params);

        return view;
    }

}
