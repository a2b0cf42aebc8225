package de.dortevo.university.consumerkit.slide.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.shapes.Shape
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

/**
 * Shape which creates shadow from drawable.
 */
class DrawableShadow(
    private val context: Context,
    private val source: Drawable,
    private val mask: Drawable,
    private val shadow: Drawable,
    private val shadowRadius: Float
) : Shape() {

    /**
     * Stays null until onResize runs, so draw paints nothing before the first resize.
     */
    private var bitmap: Bitmap? = null
    private val matrix by lazy { Matrix() }

    override fun onResize(width: Float, height: Float) {

        val sourceWidth = source.intrinsicWidth
        val sourceHeight = source.intrinsicHeight

        // Everything renders at intrinsic size and the matrix scales it afterwards. The intrinsic
        // sizes must be positive, since createBitmap rejects zero or negative sizes.
        source.setBounds(0, 0, sourceWidth, sourceHeight)
        mask.setBounds(0, 0, sourceWidth, sourceHeight)
        shadow.setBounds(0, 0, sourceWidth, sourceHeight)

        // Find scale factor that fits the source drawable inside the target area
        val sourceRect = RectF(0f, 0f, sourceWidth.toFloat(), sourceHeight.toFloat())
        val targetRect = RectF(0f, 0f, width, height)
        // CENTER keeps the aspect ratio. For example, 100x50 into 200x200 scales by 2 and shifts
        // down by 50.
        matrix.setRectToRect(sourceRect, targetRect, Matrix.ScaleToFit.CENTER)

        val maskPaint = Paint()
        // DST_IN keeps what is already drawn only where the mask is opaque.
        maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)

        // Step 1: Draw shadow of mask to bitmap, so we get blurred shadow.
        bitmap = Bitmap.createBitmap(sourceWidth, sourceHeight, Bitmap.Config.ARGB_8888)
        var bitmapCanvas = Canvas(bitmap!!)
        shadow.draw(bitmapCanvas)

        // The mask trims the shadow to its own shape before the blur softens the edges.
        bitmapCanvas.saveLayer(null, maskPaint)
        mask.draw(bitmapCanvas)
        bitmapCanvas.restore()

        // Blur the shadow with RenderScript
        bitmap = blurRenderScript(bitmap!!)

        // Step 2: Draw the mask to the same bitmap and clip the drawables outside of it.
        bitmapCanvas = Canvas(bitmap!!)
        // The source gets its own layer, so the mask clips only the source. restoreToCount then
        // lays it over the blurred shadow.
        val count = bitmapCanvas.saveLayer(null, null)
        source.draw(bitmapCanvas)

        bitmapCanvas.saveLayer(null, maskPaint)
        mask.draw(bitmapCanvas)
        bitmapCanvas.restoreToCount(count)
    }

    override fun draw(canvas: Canvas, paint: Paint?) {
        canvas.drawColor(Color.TRANSPARENT)
        bitmap?.apply {
            canvas.drawBitmap(this, matrix, null)
        }
    }

    private fun blurRenderScript(smallBitmap: Bitmap): Bitmap {
        val width = smallBitmap.width
        val height = smallBitmap.height
        // The output is the same size as the input, so blur that spreads past the edges is cut
        // off.
        val bitmap = Bitmap.createBitmap(width, height, smallBitmap.config!!)

        // Create RenderScript
        val rs = RenderScript.create(context)
        // Create an Intrinsic Blur Script using the Renderscript
        val theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
        // Create the input and output allocations
        val aIn = Allocation.createFromBitmap(
                rs,
                smallBitmap,
                Allocation.MipmapControl.MIPMAP_NONE,
                Allocation.USAGE_GRAPHICS_TEXTURE)
        val aOut = Allocation.createFromBitmap(rs, bitmap)


        // ScriptIntrinsicBlur only accepts a radius above 0 and up to 25. Other values throw.
        theIntrinsic.setRadius(shadowRadius)
        theIntrinsic.setInput(aIn)
        theIntrinsic.forEach(aOut)

        aOut.copyTo(bitmap)
        // A new RenderScript context is created and destroyed on every call.
        rs.destroy()
        return bitmap
    }
}
