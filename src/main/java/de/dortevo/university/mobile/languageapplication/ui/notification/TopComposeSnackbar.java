/*
 * Places a Snackbar at the top centre of its FrameLayout parent, at full width and with no
 * elevation. It overrides the setSnackBarView hook of BaseSnackbar and pushes the view down by the
 * toolbar_compose_snackbark_offset dimension.
 */
package de.dortevo.university.mobile.languageapplication.ui.notification;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.snackbar.Snackbar;

import de.dortevo.university.mobile.languageapplication.R;

public class TopComposeSnackbar extends BaseSnackbar {

    public TopComposeSnackbar(
            final Context context,
            final Resources resources
    ) {
        super(context, resources);
    }

    @Override
    protected View setSnackBarView(
            final Snackbar snackbar
    ) {
        View snackbarView = snackbar.getView();

        snackbarView.setElevation(0);

        // The cast requires the snackbar view's layout params to be FrameLayout.LayoutParams,
        // otherwise it throws ClassCastException. getDimension returns float pixels that the int
        // cast truncates, e.g. 56.7 becomes 56.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.topMargin = (int) resources.getDimension(R.dimen.toolbar_compose_snackbark_offset);

        snackbarView.setLayoutParams(params);

        return snackbarView;
    }
}
