/*
 * Draws one fixed curve, defined in a 788 by 528 source space, as a wide round-capped stroke,
 * scaled uniformly and centred in the available area, and wraps it in a square Drawable. All
 * drawing shares static Paint, Path and Matrix objects and a static colour filter.
 * applyStrokeOptions resets both paints and reapplies the current filter. The drawable installs
 * its own filter just before drawing and clears it afterwards.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.chaptercomponent;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ChapterSvgPath {

	/**
	 * Sets the shared tint for later direct draw calls; SRC_IN keeps the stroke's coverage but
	 * replaces its colour.
	 */
	public static void setColorTint(int color) {
		ChapterSvgPath.colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	public static void clearColorTint(int color) {
		ChapterSvgPath.colorFilter = null;
	}

	public static void draw(Canvas canvas, int availableWidth, int availableHeight) {
		draw(canvas, availableWidth, availableHeight, 0, 0);
	}

	/**
	 * Uses the smaller axis scale so the curve fits undistorted, then centres the spare room: for
	 * 394 by 528, sx is 0.5 and sy is 1.0, so scale is 0.5, tx is 0 and ty is (528 - 264) / 2 =
	 * 132.
	 */
	public static void draw(Canvas canvas, int availableWidth, int availableHeight, int offsetX, int offsetY) {
		float sx = availableWidth / 788.0f;
		float sy = availableHeight / 528.0f;
		scale = sx < sy ? sx : sy;
		float tx = (availableWidth - (scale * 788.0f)) / 2.0f;
		float ty = (availableHeight - (scale * 528.0f)) / 2.0f;
		applyStrokeOptions();
		// The three saves are matched by three restores below, so the caller's canvas state is
		// back in place on return.
		canvas.save();
		canvas.translate(tx + offsetX, ty + offsetY);
		matrix.reset();
		matrix.setScale(scale, scale);
		canvas.save();
		strokePaint.setColor(0x0);
		strokePaint.setStrokeCap(Paint.Cap.BUTT);
		strokePaint.setStrokeJoin(Paint.Join.MITER);
		strokePaint.setStrokeMiter(4 * scale);
		canvas.scale(1.0f, 1.0f);
		canvas.save();
		// The fill is fully transparent, so only the stroke shows.
		fillPaint.setColor(0x0);
		strokePaint.setColor(Color.parseColor("#F4F1AC"));
		strokePaint.setStrokeWidth(25 * scale);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		path.reset();
		path.moveTo(775.0f, 13.0f);
		path.cubicTo(735.18f, 21.32f, 638.34f, 19.34f, 600.46f, 29.71f);
		path.cubicTo(562.27f, 40.16f, 547.64f, 63.03f, 556.21f, 87.83f);
		path.cubicTo(573.29f, 137.23f, 746.67f, 128.51f, 717.28f, 212.06f);
		path.cubicTo(687.89f, 295.6f, 484.61f, 181.54f, 450.75f, 252.74f);
		path.cubicTo(416.88f, 323.93f, 567.25f, 319.58f, 562.16f, 389.32f);
		path.cubicTo(557.08f, 459.06f, 469.69f, 440.9f, 344.24f, 436.54f);
		path.cubicTo(218.79f, 432.18f, 93.73f, 481.58f, 13.0f, 515.0f);
		// The matrix applies the scaling to the path points, while the canvas carries only the
		// translation.
		path.transform(matrix);
		canvas.drawPath(path, fillPaint);
		canvas.drawPath(path, strokePaint);
		canvas.restore();
		applyStrokeOptions(1, 0, 3, 2);
		fillPaint.setColor(0x0);
		strokePaint.setColor(Color.parseColor("#F4F1AC"));
		strokePaint.setStrokeWidth(25 * scale);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		canvas.restore();
		applyStrokeOptions();
		canvas.restore();
	}

	public static Drawable getDrawable(int size) {
		return new ChapterSvgDrawable(size);
	}

	public static Drawable getTintedDrawable(int size, int color) {
		return new ChapterSvgDrawable(size, color);
	}

	/**
	 * Codes outside 0 to 3 are ignored; code 2 reads scale, so it gives the intended miter only
	 * after draw has set scale.
	 */
	private static void applyStrokeOptions(Integer... options) {
		fillPaint.reset();
		strokePaint.reset();
		if (colorFilter != null) {
			fillPaint.setColorFilter(colorFilter);
			strokePaint.setColorFilter(colorFilter);
		}
		fillPaint.setAntiAlias(true);
		strokePaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint.setStyle(Paint.Style.STROKE);
		for (int i : options) {
			switch (i) {
			case 0: {
				strokePaint.setStrokeCap(Paint.Cap.BUTT);
			}
				break;
			case 1: {
				strokePaint.setColor(0x0);
			}
				break;
			case 2: {
				strokePaint.setStrokeMiter(4 * scale);
			}
				break;
			case 3: {
				strokePaint.setStrokeJoin(Paint.Join.MITER);
			}
				break;
			}
		}
	}

	private static float scale;
	private static final Paint fillPaint = new Paint();
	private static final Paint strokePaint = new Paint();
	private static final Path path = new Path();
	private static final Matrix matrix = new Matrix();
	protected static ColorFilter colorFilter = null;

	/**
	 * Square Drawable whose bounds and intrinsic size both equal size; it draws through the static
	 * draw method, offset by its current bounds.
	 */
	private static class ChapterSvgDrawable extends Drawable {
		private int size;
		private ColorFilter colorFilter = null;

		public ChapterSvgDrawable(int size) {
			this.size = size;
			setBounds(0, 0, size, size);
			invalidateSelf();
		}

		public ChapterSvgDrawable(int size, int statusColorStatic) {
			this(size);
			colorFilter = new PorterDuffColorFilter(statusColorStatic, PorterDuff.Mode.SRC_IN);
		}

		@Override
		public int getIntrinsicHeight() {
			return size;
		}

		@Override
		public int getIntrinsicWidth() {
			return size;
		}

		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			// Any tint set through setColorTint is overwritten here and left null afterwards.
			ChapterSvgPath.colorFilter = colorFilter;
			ChapterSvgPath.draw(canvas, bounds.width(), bounds.height(), bounds.left, bounds.top);
			ChapterSvgPath.colorFilter = null;
		}

		@Override
		public void setAlpha(int alpha) {

		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			colorFilter = cf;
			invalidateSelf();
		}

		@Override
		public int getOpacity() {
			return PixelFormat.UNKNOWN;
		}
	}
}
