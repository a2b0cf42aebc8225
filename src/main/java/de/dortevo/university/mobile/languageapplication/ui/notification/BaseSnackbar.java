package de.dortevo.university.mobile.languageapplication.ui.notification;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.android.material.snackbar.Snackbar;

import de.dortevo.university.mobile.languageapplication.R;

import java.lang.ref.WeakReference;

/**
 * Can display all snackbars.
 */
public abstract class BaseSnackbar extends OnScreenInformation {

    /**
     * Milliseconds, used for both the translation and the alpha animations of swipe out and swipe
     * back.
     */
    private static final long ANIMATION_DURATION = 250;
    /**
     * The fifth tap on a snackbar emits onDebugAction, then the counter restarts at 0.
     */
    private static final int CLICKS_TO_DEBUG = 5;

    /**
     * Fractions of the view width for the alpha fade. Below 0.1 the view is opaque, above 0.6 it
     * is invisible, and in between it fades linearly.
     */
    private static final float START_ALPHA_SWIPE_DISTANCE = 0.1f;
    private static final float END_ALPHA_SWIPE_DISTANCE = 0.6f;

    /**
     * One flag for this instance, overwritten each time a snackbar is built. The touch listener
     * reads it, so it reflects the most recently built snackbar.
     */
    private boolean swipeToDismiss;

    /**
     * Only the most recently built snackbar is tracked. The weak reference does not keep a
     * dismissed snackbar from being collected.
     */
    protected WeakReference<Snackbar> snackbarWeakRef;

    /**
     * Counts across all snackbars shown by this instance, not per snackbar.
     */
    private int clicks = 0;

    public BaseSnackbar(Context context, final Resources resources) {
        super(context, resources);
    }

    @Override
    public void setSwipeToDismiss(final boolean swipeToDismiss) {
        this.swipeToDismiss = swipeToDismiss;
    }

    @Override
    public View info(View view, String info) {
        return dismissSnackbar(view, info, "info");
    }

    @Override
    public View infoIndefinite(View view, String info) {
        return dismissSnackbar(view, info, "infoIndefinite");
    }

    @Override
    public View infoCelebration(View view, String info) {
        return dismissSnackbar(view, info, "infoCelebration");
    }

    /**
     * Shows a success in the context view.
     *
     * @param view view to attach the snackbar to
     * @param info information to display
     * @return the root view of the {@link Snackbar}
     */
    @Override
    public View success(View view, String info) {
        return dismissSnackbar(view, info, "success");
    }

    /**
     * Shows a success in the context view.
     *
     * @param view view to attach the snackbar to
     * @param info information to display
     * @return the root view of the {@link Snackbar}
     */
    @Override
    public View successCelebration(View view, String info) {
        return dismissSnackbar(view, info, "successCelebration");
    }

    /**
     * Shows a message with a call to action in the context view.
     *
     * @param view     view to attach the snackbar to
     * @param info     information to display
     * @param btnLabel call to action button label
     * @return the root view of the {@link Snackbar}
     */
    @Override
    public View apply(View view, String info, String btnLabel) {
        final Snackbar snackbar = getSnackbar(view, info, "apply");
        snackbar.setAction(btnLabel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emitted on each tap of the action button.
                onApply.onNext(true);
            }
        }).show();

        return snackbar.getView();
    }

    /**
     * Shows a message with a call to action in the context view.
     *
     * @param view     view to attach the snackbar to
     * @param info     information to display
     * @param btnLabel call to action button label
     * @return the root view of the {@link Snackbar}
     */
    @Override
    public View imply(View view, String info, String btnLabel) {
        final Snackbar snackbar = getSnackbar(view, info, "imply");
        snackbar.setAction(btnLabel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onImply.onNext(true);
            }
        }).show();

        return snackbar.getView();
    }

    /**
     * Shows a warning message in the context view.
     *
     * @param view view to attach the snackbar to
     * @param info information to display
     * @return the root view of the {@link Snackbar}
     */
    @Override
    public View warning(View view, String info) {
        return dismissSnackbar(view, info, "warning");
    }

    /**
     * Shows a warning message in the context view.
     *
     * @param view view to attach the snackbar to
     * @param info information to display
     * @return the root view of the {@link Snackbar}
     */
    @Override
    public View warningIndefinite(View view, String info) {
        return dismissSnackbar(view, info, "warningIndefinite");
    }

    /**
     * Shows an error in the context view.
     *
     * @param view view to attach the snackbar to
     * @param info information to display
     * @return the root view of the {@link Snackbar}
     */
    @Override
    public View error(View view, String info) {
        return dismissSnackbar(view, info, "error");
    }

    /**
     * Shows an error in the context view.
     *
     * @param view view to attach the snackbar to
     * @param info information to display
     * @return the root view of the {@link Snackbar}
     */
    @Override
    public View errorIndefinite(View view, String info) {
        return dismissSnackbar(view, info, "errorIndefinite");
    }

    /**
     * Shows an error in the context view with an action callback.
     *
     * @param view  view to attach the snackbar to
     * @param info  information to display
     * @param label action callback button label
     * @return the root view of the {@link Snackbar}
     */
    @Override
    public View errorWithAction(View view, String info, String label) {
        // Reuses the "errorIndefinite" type, so it gets the error colours and icon, an indefinite
        // duration and no swipe to dismiss.
        final Snackbar snackbar = getSnackbar(view, info, "errorIndefinite");
        snackbar.setAction(label, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onError.onNext(true);
            }
        }).show();

        return snackbar.getView();
    }

    /**
     * Dismisses the current snack bar.
     */
    @Override
    public void dismiss() {
        // Acts only on the latest snackbar; earlier ones still on screen are not reached.
        if (snackbarWeakRef != null && snackbarWeakRef.get() != null) {
            snackbarWeakRef.get().dismiss();
        }
    }

    /**
     * Maps the snackbar type to the display duration of the {@link Snackbar}.
     *
     * @param snackbarType the type of the snackbar
     * @return the duration for this {@link Snackbar}
     */
    private int getSnackbarDuration(final String snackbarType) {
        switch (snackbarType) {
            case "info":
            case "warning":
            case "success":
            case "error":
            case "successCelebration":
            case "infoCelebration":
                return Snackbar.LENGTH_LONG;
            case "imply":
            case "apply":
            case "infoIndefinite":
            case "warningIndefinite":
            case "errorIndefinite":
                return Snackbar.LENGTH_INDEFINITE;
            // Unknown type strings fall back to a short duration.
            default:
                return Snackbar.LENGTH_SHORT;
        }
    }

    /**
     * Some snackbar types shall have a swipe to dismiss to remove the snackbar immediately.
     *
     * @param snackbarType the type of the snackbar
     * @return has swipe to dismiss functionality or not
     */
    private boolean shallSwipeToDismiss(final String snackbarType) {
        // Only "warningIndefinite" can be swiped away; every other type turns swiping off.
        switch (snackbarType) {
            case "warningIndefinite":
                return true;
        }
        return false;
    }

    /**
     * Sets the flags for a swipe to dismiss functionality of the current snackbar.
     *
     * @param snackbarType the type of the snackbar
     */
    private void prepareSwipeToDismiss(final String snackbarType) {
        setSwipeToDismiss(shallSwipeToDismiss(snackbarType));
    }

    private Snackbar getSnackbar(final View view, final String snackbarMessage, final String snackbarType) {
        return getSnackbar(view, snackbarMessage, snackbarType, getSnackbarDuration(snackbarType));
    }

    /**
     * Creates and styles the snackbar without showing it. It also records it as the current
     * snackbar and sets the shared swipe flag.
     */
    private Snackbar getSnackbar(final View view, final String snackbarMessage, final String snackbarType, final int duration) {
        final Snackbar snackbar = Snackbar.make(view, snackbarMessage, duration);
        final View snackbarView = setSnackBarView(snackbar);

        // These ids come from the Material library layout. Both views are used without null
        // checks.
        final TextView tv = (TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        final TextView btn = (TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action);
        final Typeface font = ResourcesCompat.getFont(context, R.font.verdana);

        // Longer messages are cut after three lines.
        tv.setMaxLines(3);
        tv.setGravity(Gravity.CENTER_VERTICAL);

        tv.setTypeface(font);
        btn.setTypeface(font);

        // getDimension already returns pixels, so the unit is PX to avoid scaling twice.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.smaller_font_size));
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.smaller_font_size));

        // Shows the button label with the casing passed in, rather than a theme-applied
        // transformation.
        btn.setTransformationMethod(null);

        // Types without a case keep the library's default colours. "apply", "imply" and the info
        // types get no icon.
        switch (snackbarType) {
            case "infoCelebration":
                snackbarView.setBackgroundColor(ContextCompat.getColor(context, R.color.ak_snackbar_info_celebration_background_color));
                snackbar.setBackgroundTint(ContextCompat.getColor(context, R.color.ak_snackbar_info_celebration_background_color));
                tv.setTextColor(ContextCompat.getColor(context, R.color.ak_snackbar_info_font_color));
                btn.setTextColor(ContextCompat.getColor(context, R.color.ak_snackbar_info_font_color));
                // The icon goes on the right for right-to-left layouts and on the left otherwise.
                if (resources.getBoolean(R.bool.is_right_to_left)) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_atom_variant_white_24dp, 0);
                } else {
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_atom_variant_white_24dp, 0, 0, 0);
                }
                tv.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.global_spacing_xs));
                break;
            case "successCelebration":
                snackbarView.setBackgroundColor(ContextCompat.getColor(context, R.color.ak_snackbar_success_background_color));
                snackbar.setBackgroundTint(ContextCompat.getColor(context, R.color.ak_snackbar_success_background_color));
                tv.setTextColor(ContextCompat.getColor(context, R.color.ak_snackbar_success_font_color));
                btn.setTextColor(ContextCompat.getColor(context, R.color.ak_snackbar_success_font_color));
                if (resources.getBoolean(R.bool.is_right_to_left)) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_celebration_24dp, 0);
                } else {
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_celebration_24dp, 0, 0, 0);
                }
                tv.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.global_spacing_xs));
                break;
            case "success":
                snackbarView.setBackgroundColor(ContextCompat.getColor(context, R.color.ak_snackbar_success_background_color));
                snackbar.setBackgroundTint(ContextCompat.getColor(context, R.color.ak_snackbar_success_background_color));
                tv.setTextColor(ContextCompat.getColor(context, R.color.ak_snackbar_success_font_color));
                btn.setTextColor(ContextCompat.getColor(context, R.color.ak_snackbar_success_font_color));
                if (resources.getBoolean(R.bool.is_right_to_left)) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_done_white, 0);
                } else {
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_done_white, 0, 0, 0);
                }
                tv.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.global_spacing_xs));
                break;
            case "errorIndefinite":
            case "error":
                snackbarView.setBackgroundColor(ContextCompat.getColor(context, R.color.ak_snackbar_error_background_color));
                snackbar.setBackgroundTint(ContextCompat.getColor(context, R.color.ak_snackbar_error_background_color));
                tv.setTextColor(ContextCompat.getColor(context, R.color.ak_snackbar_error_font_color));
                btn.setTextColor(ContextCompat.getColor(context, R.color.ak_snackbar_error_font_color));
                if (resources.getBoolean(R.bool.is_right_to_left)) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_error_white, 0);
                } else {
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_error_white, 0, 0, 0);
                }
                tv.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.global_spacing_xs));
                break;
            case "apply":
                snackbarView.setBackgroundColor(ContextCompat.getColor(context, R.color.ak_snackbar_apply_background_color));
                snackbar.setBackgroundTint(ContextCompat.getColor(context, R.color.ak_snackbar_apply_background_color));
                tv.setTextColor(ContextCompat.getColor(context, R.color.ak_snackbar_apply_font_color));
                btn.setTextColor(ContextCompat.getColor(context, R.color.ak_snackbar_apply_font_color));
                break;
            case "imply":
                snackbarView.setBackgroundColor(ContextCompat.getColor(context, R.color.ak_snackbar_imply_background_color));
                snackbar.setBackgroundTint(ContextCompat.getColor(context, R.color.ak_snackbar_imply_background_color));
                tv.setTextColor(ContextCompat.getColor(context, R.color.ak_snackbar_imply_font_color));
                btn.setTextColor(ContextCompat.getColor(context, R.color.ak_snackbar_imply_font_color));
                break;
            case "warningIndefinite":
            case "warning":
                snackbarView.setBackgroundColor(ContextCompat.getColor(context, R.color.ak_snackbar_warning_background_color));
                snackbar.setBackgroundTint(ContextCompat.getColor(context, R.color.ak_snackbar_warning_background_color));
                tv.setTextColor(ContextCompat.getColor(context, R.color.ak_snackbar_warning_font_color));
                btn.setTextColor(ContextCompat.getColor(context, R.color.ak_snackbar_warning_font_color));
                if (resources.getBoolean(R.bool.is_right_to_left)) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_warning_white, 0);
                } else {
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_warning_white, 0, 0, 0);
                }
                tv.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.global_spacing_xs));
                break;
            case "infoIndefinite":
            case "info":
                snackbarView.setBackgroundColor(ContextCompat.getColor(context, R.color.ak_snackbar_info_background_color));
                snackbar.setBackgroundTint(ContextCompat.getColor(context, R.color.ak_snackbar_info_background_color));
                tv.setTextColor(ContextCompat.getColor(context, R.color.ak_snackbar_info_font_color));
                btn.setTextColor(ContextCompat.getColor(context, R.color.ak_snackbar_info_font_color));
                break;
        }

        // Counts taps for the debug action. The dismissing types replace this listener after the
        // snackbar is built.
        snackbarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks++;
                if (clicks == CLICKS_TO_DEBUG) {
                    onDebugAction.onNext(true);
                    clicks = 0;
                }

            }
        });

        snackbarWeakRef = new WeakReference<>(snackbar);
        // Swipes are detected on the text's parent (the content layout), and the snackbar root
        // above it is what moves.
        View parent = (View) tv.getParent();
        setOnTouchListener(parent);

        // Runs on every build, so it also changes swiping for any older snackbar still visible.
        prepareSwipeToDismiss(snackbarType);

        return snackbar;
    }

    protected abstract View setSnackBarView(Snackbar snackbar);

    private View dismissSnackbar(final View view, final String snackbarMessage, final String snackbarType) {
        return dismissSnackbar(view, snackbarMessage, snackbarType, getSnackbarDuration(snackbarType));
    }

    /**
     * Used by the types without an action button: builds, then shows at once.
     */
    private View dismissSnackbar(final View view, final String snackbarMessage, final String snackbarType, final int duration) {
        final Snackbar snackbar = getSnackbar(view, snackbarMessage, snackbarType, duration);
        final View snackbarView = snackbar.getView();

        // Replaces the debug click counter set in getSnackbar, so for these types a tap dismisses
        // the snackbar instead.
        snackbarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.show();

        return snackbarView;
    }

    private void setOnTouchListener(final View snackbarView) {
        snackbarView.setOnTouchListener(new View.OnTouchListener() {

            private float startX, endX;

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {

                // Touches pass on to the snackbar root when swiping is off.
                if (!swipeToDismiss) {
                    return false;
                }

                // v is the content layout; its parent is the snackbar root that is translated and
                // faded.
                final View view = (View) v.getParent();

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates, so moving the view during the drag does not skew
                        // the distance.
                        startX = event.getRawX();
                        return true;

                    case MotionEvent.ACTION_UP:
                        endX = event.getRawX();
                        final float left = endX - startX;
                        final float percentageMoved = Math.abs(left / view.getWidth());

                        // More than 20% of the width swipes the snackbar out. For example, a 250
                        // px drag on a 1000 px wide view is 0.25, so it slides out; 150 px springs
                        // back.
                        if (percentageMoved > 0.20) {
                            // The negated translation sets the direction in swipeOut. A drag to
                            // the right keeps sliding right.
                            swipeOut(snackbarView, -view.getTranslationX());
                        } else {
                            swipeIn(snackbarView, view.getTranslationX());
                        }
                        // Reports the gesture as a click for views relying on performClick, such
                        // as accessibility services.
                        v.performClick();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        final float move = event.getRawX() - startX;
                        final float xFraction = Math.abs(move / view.getMeasuredWidth());
                        view.setTranslationX(move);

                        if (xFraction < START_ALPHA_SWIPE_DISTANCE) {
                            view.setAlpha(1f);
                        } else if (xFraction > END_ALPHA_SWIPE_DISTANCE) {
                            view.setAlpha(0f);
                        } else {
                            // Linear fade between the two fractions. For example, 0.35 gives 1 -
                            // (0.25 / 0.5) = 0.5 alpha.
                            view.setAlpha(1f - ((xFraction - START_ALPHA_SWIPE_DISTANCE) / (END_ALPHA_SWIPE_DISTANCE - START_ALPHA_SWIPE_DISTANCE)));
                        }
                        return true;
                }
                return true;
            }
        });

    }

    private void swipeOut(final View snackbarView, final float translationX) {
        final View view = (View) snackbarView.getParent();
        // A negative translationX (view dragged right) gives dir 1, so the view slides a full
        // width further right. A positive value slides it left.
        final float dir = translationX > 0 ? -1 : 1;

        ViewCompat.animate(view).translationX(dir * view.getWidth())
                .setInterpolator(new FastOutSlowInInterpolator()).setDuration(ANIMATION_DURATION)
                .setListener(new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) {
                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        // Hides the root before dismissing, so the slid-out view does not reappear
                        // while the snackbar closes.
                        view.clearAnimation();
                        view.setVisibility(View.GONE);
                        if (snackbarWeakRef != null && snackbarWeakRef.get() != null) {
                            snackbarWeakRef.get().dismiss();
                        }
                    }

                    @Override
                    public void onAnimationCancel(View view) {
                    }
                }).start();
        // Fades out over the same duration as the slide.
        ViewCompat.animate(view).alpha(0).setDuration(ANIMATION_DURATION).start();
    }

    /**
     * Animates the snackbar root back to its start position with full alpha.
     */
    private void swipeIn(View snackbarView, float translationX) {
        final View view = (View) snackbarView.getParent();
        if (Math.abs(translationX) >= 0) {
            ViewCompat.animate(view).translationX(0).setInterpolator(new FastOutSlowInInterpolator())
                    .setDuration(ANIMATION_DURATION)
                    .setListener(new ViewPropertyAnimatorListener() {
                        @Override
                        public void onAnimationStart(View view) {
                        }

                        @Override
                        public void onAnimationEnd(View view) {
                            view.clearAnimation();
                        }

                        @Override
                        public void onAnimationCancel(View view) {
                        }
                    }).start();
            ViewCompat.animate(view).alpha(1).setDuration(ANIMATION_DURATION).start();
        } else {
            view.setTranslationX(0);
            view.setAlpha(1);
        }
    }
}
