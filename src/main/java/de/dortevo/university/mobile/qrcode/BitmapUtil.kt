package de.dortevo.university.mobile.qrcode

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

object BitmapUtil {

    /**
     * Size used for drawables without an intrinsic size (plain shapes).
     */
    private const val DEFAULT_SIZE = 96

    /**
     * Draws the drawable into a new bitmap, tinted with color unless color is 0.
     */
    fun getBitmapFromVectorDrawable(context: Context, @DrawableRes drawableId: Int, color: Int = 0): Bitmap {
        val drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableId)!!).mutate()
        if (color != 0) {
            DrawableCompat.setTint(drawable, color)
        }
        val width = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else DEFAULT_SIZE
        val height = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else DEFAULT_SIZE
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * A copy with rounded corners of the given radius; a radius of half the width gives a circle.
     */
    fun roundedCornerBitmap(bitmap: Bitmap, radius: Int): Bitmap {
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint().apply { isAntiAlias = true }
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        canvas.drawARGB(0, 0, 0, 0)
        canvas.drawRoundRect(RectF(rect), radius.toFloat(), radius.toFloat(), paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)
        return output
    }

    /**
     * A copy drawn over a background of the given color.
     */
    fun updateBackgroundColor(bitmap: Bitmap, color: Int): Bitmap {
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawColor(color)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        return output
    }

    fun toGrayscale(bitmap: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint().apply {
            colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
        }
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        return output
    }

    /**
     * A copy with a white frame of strokeWidth pixels around the edge.
     */
    fun whiteBitmapStroke(bitmap: Bitmap, strokeWidth: Int): Bitmap {
        val output = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(output)
        val paint = Paint().apply {
            isAntiAlias = true
            color = android.graphics.Color.WHITE
            style = Paint.Style.STROKE
            this.strokeWidth = strokeWidth.toFloat()
        }
        val half = strokeWidth / 2f
        canvas.drawRect(half, half, output.width - half, output.height - half, paint)
        return output
    }
}
