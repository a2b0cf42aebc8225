package de.dortevo.university.consumerkit.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView

import androidx.annotation.DimenRes
import androidx.annotation.IntDef
import androidx.constraintlayout.widget.ConstraintSet

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CenterInside
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

import de.dortevo.university.consumerkit.log.ConsumerLog
import de.dortevo.university.consumerkit.slide.common.SimpleImage

import kotlin.annotation.AnnotationRetention

object Image {

    /**
     * These values match the image counts handled by setImageViewAspectRatio.
     */
    const val ONE_IMAGE_RATIO = 1
    const val TWO_IMAGE_RATIO = 2
    const val THREE_IMAGE_RATIO = 3
    const val FOUR_IMAGE_RATIO = 4

    @IntDef(
            value = [
                ONE_IMAGE_RATIO,
                TWO_IMAGE_RATIO,
                THREE_IMAGE_RATIO,
                FOUR_IMAGE_RATIO
            ]
    )
    /**
     * SOURCE retention makes ImageAspectRatio a lint-only check; nothing validates the value at
     * runtime.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class ImageAspectRatio

    /**
     * load image to imageView.
     * Standard usage
     * @param imageData the data which contains image source and flip type. contentDescription contains the description of an image.
     * @param imageView the imageView hosting the image
     */
    fun loadTo(
            imageData: SimpleImage,
            imageView: ImageView,
            listener: ImageLoadListener? = null
    ) {
        // Glide.with rejects a destroyed activity, so loading is skipped then, and also while it
        // is finishing. Both caches are disabled below, so every call fetches the source again.
        if (!isActivityDead(imageView)) {
            //sets image flip based on imageFlip;
            imageFlip(imageData.flipType, imageView)
            //for accessibility. sets imageDescription to contentDescription
            imageView.contentDescription = imageData.imageDescription
            //download image and set it to imageView
            Glide.with(imageView)
                    .load(imageData.imageSource)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>,
                                isFirstResource: Boolean
                        ): Boolean {
                            listener?.onFailed()
                            // Returning false lets Glide go on and report the failure to the
                            // target as usual.
                            return false
                        }

                        override fun onResourceReady(
                                resource: Drawable,
                                model: Any,
                                target: Target<Drawable>?,
                                dataSource: DataSource,
                                isFirstResource: Boolean
                        ): Boolean {
                            // onSuccess fires only for bitmap results; any other drawable type
                            // still shows in the view, but the listener is not told.
                            if (resource is BitmapDrawable) {
                                listener?.onSuccess(resource)
                            }
                            // Returning false lets Glide still set the drawable on imageView.
                            return false
                        }
                    })
                    .into(imageView)
        } else {
            ConsumerLog.i("imageView hosting activity is destroyed")
        }
    }

    /**
     * load circulr image to imageView.
     * Standard usage
     * @param imageData the data which contains image source and flip type. contentDescription contains the description of an image.
     * @param imageView the imageView hosting the image. make sure it is circular in size.
     */
    fun loadCircularTo(
            imageData: SimpleImage,
            imageView: ImageView
    ) {
        if (!isActivityDead(imageView)) {
            //sets image flip based on imageFlip;
            imageFlip(imageData.flipType, imageView)
            //for accessibility. sets imageDescription to contentDescription
            imageView.contentDescription = imageData.imageDescription
            //download image and set it to imageView
            Glide.with(imageView)
                    .load(imageData.imageSource)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .apply(RequestOptions.circleCropTransform())
                    .into(imageView)
        } else {
            ConsumerLog.i("imageView hosting activity is destroyed")
        }
    }

    /**
     * Display image with corners
     */
    fun loadWithCornerTo(
            imageData: SimpleImage,
            imageView: ImageView,
            @DimenRes cornerSize: Int
    ) {
        if (!isActivityDead(imageView)) {
            //sets image flip based on imageFlip;
            imageFlip(imageData.flipType, imageView)
            //for accessibility. sets imageDescription to contentDescription
            imageView.contentDescription = imageData.imageDescription
            //download image and set it to imageView
            Glide.with(imageView)
                    .load(imageData.imageSource)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .transform(getImageScaleType(imageView), RoundedCorners(imageView.context.resources.getDimensionPixelSize(cornerSize)))
                    .into(imageView)
        } else {
            ConsumerLog.i("imageView hosting activity is destroyed")
        }
    }

    /**
     * @param constraintSet Constraint set
     * @param imageViewId image Id
     * @param imageCount number of images
     */
    fun setImageViewAspectRatio(constraintSet: ConstraintSet, imageViewId: Int, imageCount: Int) {
        // The ratio is width:height, e.g. "32:27" on a 320px-wide view gives 270px height. Counts
        // outside 1..4 leave the constraint unchanged.
        when (imageCount) {
            ONE_IMAGE_RATIO -> constraintSet.setDimensionRatio(imageViewId, "32:27")
            TWO_IMAGE_RATIO -> constraintSet.setDimensionRatio(imageViewId, "17:11")
            THREE_IMAGE_RATIO -> constraintSet.setDimensionRatio(imageViewId, "1:1")
            FOUR_IMAGE_RATIO -> constraintSet.setDimensionRatio(imageViewId, "8:11")
        }
    }

    /**
     * Flips the image view to the direction given by the flip type.
     * @param flipType is the type of flip. horizontal, vertical, both and none (default)
     * @param imageView hosting the image and will be flipped to correct direction.
     */

    private fun imageFlip(flipType: Int, imageView: ImageView) {

        // Every branch sets both axes, so a reused view never keeps an earlier flip. Any code
        // other than 1, 2 or 12, including 0, means no flip.
        when (flipType) {
            // horizontal
            1 -> {

                imageView.scaleY = 1f

                imageView.scaleX = -1f
            }
            // vertical
            2 -> {

                imageView.scaleY = -1f

                imageView.scaleX = 1f
            }
            // horizontal and vertical
            12 -> {

                imageView.scaleY = -1f

                imageView.scaleX = -1f
            }
            else -> {

                imageView.scaleY = 1f

                imageView.scaleX = 1f
            }
        }
    }

    /**
     * Glide applies the view's scaleType itself only when no transformation is given. Passing
     * RoundedCorners replaces that, so the matching scale step is rebuilt here. All other scale
     * types become FitCenter.
     */
    private fun getImageScaleType(imageView: ImageView): BitmapTransformation {

        return when (imageView.scaleType) {
            ImageView.ScaleType.CENTER_CROP -> CenterCrop()
            ImageView.ScaleType.CENTER_INSIDE -> CenterInside()
            else -> FitCenter()
        }
    }

    /**
     * A context with no activity behind it, such as the application context, counts as alive.
     */
    private fun isActivityDead(imageView: ImageView): Boolean {
        val context = imageView.context
        val activity = getActivity(context)
        activity?.let {
            return it.isDestroyed || it.isFinishing
        }
        return false
    }

    /**
     * Walks the ContextWrapper chain until it finds an Activity. It returns null when the chain
     * ends without one.
     */
    private fun getActivity(context: Context?): Activity? {
        if (context is Activity) {
            return context
        }
        if (context is ContextWrapper) {
            return if (context.baseContext is Activity) {
                context.baseContext as Activity
            } else getActivity((context.baseContext))
        }
        return null
    }
}
