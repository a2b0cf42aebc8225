// Stand-in for AndroidSwipeLayout (com.daimajia.swipe:library, not served by the registry here):
// only the members the app calls. A FrameLayout whose last child is the surface view and whose other
// children are the bottom views; opening slides the surface aside to reveal the bottom view of the drag edge.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SwipeLayout extends FrameLayout {

    public enum DragEdge { Left, Top, Right, Bottom }

    public enum Status { Middle, Open, Close }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final LinkedHashMap<DragEdge, View> dragEdges = new LinkedHashMap<>();
    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private boolean swipeEnabled = true;
    private Status status = Status.Close;
    private float downX;
    private float downY;
    private boolean dragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The bottom view shown for each drag edge; by default the first child is shown from the right edge. */
    public Map<DragEdge, View> getDragEdgeMap() {
        return dragEdges;
    }

    public void addDrag(DragEdge edge, View bottomView) {
        dragEdges.put(edge, bottomView);
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public Status getOpenStatus() {
        return status;
    }

    public View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private DragEdge currentEdge() {
        if (dragEdges.isEmpty() && getChildCount() > 1) dragEdges.put(DragEdge.Right, getChildAt(0));
        return dragEdges.isEmpty() ? null : dragEdges.keySet().iterator().next();
    }

    /** Signed distance the surface moves to show the whole bottom view. */
    private int openOffset() {
        DragEdge edge = currentEdge();
        if (edge == null) return 0;
        View bottom = dragEdges.get(edge);
        int width = bottom == null ? 0 : bottom.getWidth();
        // Top and Bottom edges still slide the surface horizontally to the left in this stub,
        // while the library drags vertically for those edges.
        return edge == DragEdge.Left ? width : -width;
    }

    private void showBottomViews(boolean visible) {
        DragEdge edge = currentEdge();
        for (int i = 0; i < getChildCount() - 1; i++) {
            View child = getChildAt(i);
            child.setVisibility(visible && child == dragEdges.get(edge) ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        showBottomViews(false);
    }

    public void open() {
        open(true, true);
    }

    public void open(boolean smooth, boolean notify) {
        View surface = getSurfaceView();
        if (surface == null) return;
        if (notify) for (SwipeListener l : listeners) l.onStartOpen(this);
        showBottomViews(true);
        moveSurface(surface, openOffset(), smooth);
        // Status changes to Open here at once, even while the smooth animation runs. The library
        // derives it from the surface position and reports Middle in between.
        status = Status.Open;
        if (notify) for (SwipeListener l : listeners) l.onOpen(this);
    }

    public void close() {
        close(true, true);
    }

    public void close(boolean smooth, boolean notify) {
        View surface = getSurfaceView();
        if (surface == null) return;
        if (notify) for (SwipeListener l : listeners) l.onStartClose(this);
        moveSurface(surface, 0, smooth);
        showBottomViews(false);
        status = Status.Close;
        if (notify) for (SwipeListener l : listeners) l.onClose(this);
    }

    private void moveSurface(View surface, int offset, boolean smooth) {
        if (smooth) {
            surface.animate().translationX(offset).setDuration(200).start();
        } else {
            surface.setTranslationX(offset);
        }
        for (SwipeListener l : listeners) l.onUpdate(this, offset, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!swipeEnabled || getChildCount() < 2) return super.onInterceptTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled || getChildCount() < 2) return super.onTouchEvent(event);
        View surface = getSurfaceView();
        int full = openOffset();
        float start = status == Status.Open ? full : 0;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float x = start + event.getX() - downX;
                // keeps the surface between closed (0) and fully open
                x = full < 0 ? Math.max(full, Math.min(0, x)) : Math.min(full, Math.max(0, x));
                showBottomViews(true);
                surface.setTranslationX(x);
                for (SwipeListener l : listeners) l.onUpdate(this, (int) x, 0);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Velocities are always 0 in this stub, unlike the library, which passes the
                // measured release velocity.
                for (SwipeListener l : listeners) l.onHandRelease(this, 0f, 0f);
                if (full != 0 && surface.getTranslationX() / full > 0.5f) open(true, true); else close(true, true);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
