/*
 * Builds a tinted chapter path drawable from a color string and a dimension resource.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.chaptercomponent

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat
import de.dortevo.university.mobile.languageapplication.R

object ChapterPathConstants {
    fun pathDrawable(
        context: Context,
        @DimenRes drawableSize: Int,
        color: String
    ): Drawable {
        // A string that Color.parseColor rejects, e.g. "not-a-color", falls back to the light tan
        // color resource.
        val parsedColor =
            try {
                Color.parseColor(color)
            } catch (e: Exception) {
                ContextCompat.getColor(context, R.color.ak_light_tan)
            }

        // The dimension resource is converted to whole pixels and used as the drawable's height.
        val height = context.resources.getDimensionPixelSize(drawableSize)

        return ChapterSvgPath.getTintedDrawable(
            height,
            parsedColor
        )
    }
}
