/*
 * Wraps the Material bottom sheet behaviour with one flag that gates the three paths by which a
 * user can drag it: intercepting touches, handling touches and starting nested scrolls. The flag
 * starts true, so the sheet behaves as usual until setSwipeEnabled(false). State changes made from
 * code, such as setState, are not gated.
 */
package de.dortevo.university.mobile.languageapplication.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * A bottom sheet whose dragging can be switched off (set it as app:layout_behavior). While swipe
 * is disabled, touches and nested scrolls pass the sheet by and only code moves it.
 */
public class LockableBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
    /**
     * Read on every event, so a change takes effect on the next touch without re-attaching the
     * behaviour.
     */
    private boolean swipeEnabled = true;

    public LockableBottomSheetBehavior() {
        super();
    }

    /**
     * CoordinatorLayout builds behaviours named in layout XML through this (Context, AttributeSet)
     * constructor.
     */
    public LockableBottomSheetBehavior(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(final boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull final CoordinatorLayout parent, @NonNull final V child, @NonNull final MotionEvent event) {
        // Short-circuits: while disabled the superclass never sees the event, so it starts no
        // drag, and false leaves the touch to the sheet's children.
        return swipeEnabled && super.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onTouchEvent(@NonNull final CoordinatorLayout parent, @NonNull final V child, @NonNull final MotionEvent event) {
        return swipeEnabled && super.onTouchEvent(parent, child, event);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull final CoordinatorLayout coordinatorLayout, @NonNull final V child, @NonNull final View directTargetChild, @NonNull final View target, final int axes, final int type) {
        // Declining the nested scroll lets a scrolling list inside the sheet scroll by itself
        // instead of dragging the sheet.
        return swipeEnabled && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
    }
}
