/*
 * Shows one short-lived text popup above a target view and removes it after three seconds.
 * setTooltipText first clears any previous popup and pending timer, so each instance has at most
 * one scheduled tooltip. The timed dismissal and close both go through dismissTooltip, which
 * cancels the timer before dismissing.
 */
package de.dortevo.university.mobile.languageapplication.ui.main;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.dortevo.university.mobile.languageapplication.R;

import java.lang.ref.WeakReference;

public class ChapterTooltip {

    /**
     * Delay in milliseconds before the shown popup is dismissed automatically.
     */
    private final long TIME_TO_DISMISS_TOOLTIP = 3000;

    /**
     * Bound to the main looper, so the delayed dismissal always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismissTooltip();
        }
    };

    /**
     * Held weakly; it is null before the first show and may be cleared later, both of which
     * dismissTooltip checks.
     */
    private WeakReference<PopupWindow> popupWindowWeakReference;

    public void setTooltipText(
            final View target,
            final String tooltipText,
            final boolean avatarDrawn
    ) {
        // Removes the previous tooltip and cancels its timer so a stale dismissal cannot close the
        // new one early.
        dismissTooltip();
        Resources resources = target.getContext().getResources();
        boolean isTablet = resources.getBoolean(R.bool.isTablet);
        // Inflate the layout of the tooltip
        LayoutInflater inflater = LayoutInflater.from(target.getContext());
        View tooltipView = inflater.inflate(R.layout.layout_custom_tooltip, null);

        // Create a PopupWindow to display the tooltip
        PopupWindow popupWindow = new PopupWindow(
                tooltipView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // Set the text of the tooltip
        TextView textView = tooltipView.findViewById(R.id.tooltipText);
        textView.setText(tooltipText);

        // Measure the width of the tooltip view
        tooltipView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int tooltipWidth = tooltipView.getMeasuredWidth();

        // Get the position of the button on the screen
        int[] location = new int[2];
        target.getLocationOnScreen(location);

        // Display the tooltip
        int xOffset = 7;
        if (isTablet) {
            xOffset = -5;
        }

        // x centers the tooltip on the target, then shifts by target width over xOffset. Example:
        // x 200, target width 140, tooltip width 100 gives 200+70-50-20 = 200 on a phone. On a
        // tablet the divisor is -5, so the shift is +28 and x is 248. y sits half the target
        // height plus a dimension above its top.
        popupWindow.showAtLocation(
                target,
                Gravity.NO_GRAVITY,
                location[0] + target.getWidth() / 2 - tooltipWidth / 2 - (target.getWidth() / xOffset),
                location[1] - target.getHeight() / 2 - (avatarDrawn ? resources.getDimensionPixelSize(R.dimen.map_button_dolphin_tooltip) : resources.getDimensionPixelSize(R.dimen.map_button_tooltip))
        );

        popupWindowWeakReference = new WeakReference<>(popupWindow);
        // Hide the tooltip after 3 seconds
        handler.postDelayed(dismissRunnable, TIME_TO_DISMISS_TOOLTIP);
    }

    public void close() {
        dismissTooltip();
    }

    private void dismissTooltip() {
        // The pending timer is removed first, even when no popup is showing.
        handler.removeCallbacks(dismissRunnable);
        if (popupWindowWeakReference != null && popupWindowWeakReference.get() != null) {
            if (popupWindowWeakReference.get().isShowing()) {
                popupWindowWeakReference.get().dismiss();
            }
        }
    }
}
