/*
 * Hosts the QR code layout and lets callers set the code bitmap, an optional center icon, and the
 * color of the icon and frame. Coloring either tints the icon and frame with one color or swaps
 * their drawables for gradient-filled copies built by addGradient. Child views are looked up by id
 * on each call. This works because both constructors inflate the layout into this view. The
 * gradient is built from whatever icon and frame drawables are shown when it is called.
 */
package de.dortevo.university.mobile.languageapplication.ui.widgets.qrcode

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.toBitmap
import androidx.core.widget.ImageViewCompat
import de.dortevo.university.mobile.languageapplication.R

class QrCodeView : ConstraintLayout {

    constructor(context: Context) : super(context) {
        // Attaches the inflated children to this view, so the setters' findViewById calls can find
        // them.
        inflate(context, R.layout.layout_qrcode_view, this)
    }

    constructor(
        context: Context,
        attributeSet: AttributeSet?
    ) : super(context, attributeSet) {
        inflate(context, R.layout.layout_qrcode_view, this)
    }

    fun setQrCodeMainColor(@ColorInt color: Int) {
        val qrCodeIcon = findViewById<ImageView>(R.id.qrCodeIcon)
        val qrCodeFrame = findViewById<ImageView>(R.id.qrCodeFrame)

        ImageViewCompat.setImageTintList(qrCodeIcon, ColorStateList.valueOf(color))
        ImageViewCompat.setImageTintList(qrCodeFrame, ColorStateList.valueOf(color))
    }

    fun setQrCodeGradientColor(gradientColors: List<Int>) {
        val qrCodeIcon = findViewById<ImageView>(R.id.qrCodeIcon)
        val qrCodeFrame = findViewById<ImageView>(R.id.qrCodeFrame)

        // Renders each drawable into a bitmap at its intrinsic size so it can be recolored.
        val iconBitmap = qrCodeIcon.drawable.toBitmap()
        val frameBitmap = qrCodeFrame.drawable.toBitmap()

        val gradientIcon = addGradient(iconBitmap, gradientColors)
        val gradientFrame = addGradient(frameBitmap, gradientColors)

        qrCodeIcon.setImageBitmap(gradientIcon)
        qrCodeFrame.setImageBitmap(gradientFrame)
    }

    fun setQrCodeIcon(@DrawableRes iconResource: Int = 0) {
        val qrCodeIcon = findViewById<ImageView>(R.id.qrCodeIcon)

        when (iconResource) {
            // The default 0 hides the icon rather than loading a resource.
            0 -> qrCodeIcon.visibility = GONE
            else -> {
                qrCodeIcon.setBackgroundResource(R.color.ak_white)
                qrCodeIcon.setImageResource(iconResource)
                qrCodeIcon.visibility = VISIBLE
            }
        }
    }

    fun setQrCodeBitmap(bitmap: Bitmap) {
        val qrCodeImageView = findViewById<ImageView>(R.id.qrCodeImage)
        qrCodeImageView.setImageBitmap(bitmap)
    }

    fun getQrCodeDrawable(): Drawable? = findViewById<ImageView>(R.id.qrCodeImage).drawable

    /**
     * Returns a new bitmap in which the original's shape is filled by a top-to-bottom gradient.
     * The colors are spaced evenly, so with two colors on a 100 px tall image they mix half and
     * half around row 50. LinearGradient needs at least two colors.
     */
    private fun addGradient(
        originalBitmap: Bitmap,
        gradientColors: List<Int>
    ): Bitmap {
        val width = originalBitmap.width
        val height = originalBitmap.height
        val updatedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(updatedBitmap)
        // Copies the source first, because its alpha is what SRC_IN keeps later.
        canvas.drawBitmap(originalBitmap, 0f, 0f, null)
        val paint = Paint()
        var linearGradient: LinearGradient
        linearGradient = LinearGradient(
            0f, 0f, 0f, height.toFloat(),
            gradientColors.toIntArray(), null, Shader.TileMode.CLAMP
        )
        paint.shader = linearGradient
        // SRC_IN keeps the gradient only where the original bitmap has pixels
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // Covers the whole bitmap, but only the opaque pixels change.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        return updatedBitmap
    }
}
