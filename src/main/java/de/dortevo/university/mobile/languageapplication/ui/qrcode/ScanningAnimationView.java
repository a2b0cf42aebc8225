package de.dortevo.university.mobile.languageapplication.ui.qrcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import de.dortevo.university.mobile.languageapplication.R;

public class ScanningAnimationView extends View {

    private final Paint paint = new Paint();
    private int mPosY = 0;
    private int mHeight;
    private boolean runAnimation = false;
    private boolean showLine = true;
    private Handler handler;
    private boolean isGoingDown = true;
    private Runnable refreshRunnable;

    public ScanningAnimationView(Context context) {
        super(context);
        init();
    }

    public ScanningAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScanningAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setColor(ContextCompat.getColor(getContext(), R.color.ak_blue_unicef));
        paint.setStrokeWidth(8);
        paint.setShadowLayer(12, 0, 0, ContextCompat.getColor(getContext(), R.color.ak_blue_unicef));
        handler = new Handler(Looper.getMainLooper());
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                refreshView();
            }
        };
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Height is read at draw time so refreshView clamps against the current size; before the
        // first draw it is still 0.
        mHeight = this.getHeight();
        if (showLine) {
            canvas.drawLine(0, mPosY, this.getWidth(), mPosY, paint);
        }
        if (runAnimation) {
            handler.postDelayed(refreshRunnable, 0);
        }
    }

    public void startAnimation() {
        runAnimation = true;
        showLine = true;
        invalidate();
    }

    public void stopAnimation() {
        runAnimation = false;
        showLine = false;
        // Removing the queued callback before reset keeps a pending step from moving the line
        // again after the stop.
        handler.removeCallbacks(refreshRunnable);
        reset();
        invalidate();
    }

    private void reset() {
        mPosY = 0;
        isGoingDown = true;
    }

    private void refreshView() {
        if (isGoingDown) {
            mPosY += 5;
            // Example: with height 100 and mPosY at 98, a step gives 103, which is clamped to 100
            // and turns the direction upward.
            if (mPosY > mHeight) {
                mPosY = mHeight;
                isGoingDown = false;
            }
        } else {
            mPosY -= 5;
            // Going up from 3, a step gives -2, which is clamped to 0 and turns the direction
            // downward again.
            if (mPosY < 0) {
                mPosY = 0;
                isGoingDown = true;
            }
        }
        this.invalidate();
    }
}
