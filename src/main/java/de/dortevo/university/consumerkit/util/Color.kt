/*
 * Turns CSS-style color strings into Android color ints, falling back to a default when a string
 * cannot be read. forText and forBackground pass shared, mutable defaults into parse. The text
 * default is black until initialize is called, which replaces it with a resource color, so
 * initialize should run before any text color is parsed. The background default is always
 * transparent.
 */
package de.dortevo.university.consumerkit.util

import android.content.Context
import androidx.core.content.ContextCompat
import de.dortevo.university.consumerkit.R

internal object Color {

    private var DEFAULT_TEXT_COLOR = android.graphics.Color.BLACK
    private var DEFAULT_BACKGROUND_COLOR = android.graphics.Color.TRANSPARENT

    fun initialize(context: Context) {
        DEFAULT_TEXT_COLOR = ContextCompat.getColor(context, R.color.consumer_kit_dark_color)
    }

    fun forText(toParse: String?): Int {
        return parse(toParse, DEFAULT_TEXT_COLOR)
    }

    fun forBackground(toParse: String?): Int {
        return parse(toParse, DEFAULT_BACKGROUND_COLOR)
    }

    /**
     * Handles the rgb( and rgba( forms by stripping the wrapper and splitting on commas, and
     * expands three-digit hex before parsing it again. Everything else goes to Color.parseColor. A
     * wrong part count, a non-numeric part or any thrown exception yields defaultColor.
     */
    fun parse(toParse: String?, defaultColor: Int): Int {
        return try {
            when {
                toParse?.startsWith("rgb(") == true -> {
                    val rgb = toParse.replace("rgb(", "").replace(")", "").split(",")
                    if (rgb.size == 3) {
                        android.graphics.Color.rgb(rgb[0].trim().toInt(), rgb[1].trim().toInt(), rgb[2].trim().toInt())
                    } else {
                        defaultColor
                    }
                }
                // This branch cannot be reached by an rgb( string, because the fourth character of
                // rgba( is 'a', not '('.
                toParse?.startsWith("rgba(") == true -> {
                    val rgb = toParse.replace("rgba(", "").replace(")", "").split(",")
                    if (rgb.size == 4) {
                        // Alpha is read as a 0 to 1 fraction and scaled to 0 to 255, so rgba(10,
                        // 20, 30, 0.5) gives alpha 127 (0.5 × 255 = 127.5, truncated).
                        android.graphics.Color.argb((rgb[3].trim().toFloat() * 255).toInt(), rgb[0].trim().toInt(), rgb[1].trim().toInt(), rgb[2].trim().toInt())
                    } else {
                        defaultColor
                    }
                }
                // short form #123 is expanded to #112233
                toParse?.startsWith("#") == true && toParse.length == 4 -> {
                    val r = toParse.subSequence(1, 2)
                    val g = toParse.subSequence(2, 3)
                    val b = toParse.subSequence(3, 4)
                    val rgb = "#${r.repeat(2)}${g.repeat(2)}${b.repeat(2)}"
                    // For example, #1a3 becomes #11aa33 and then goes through the else branch.
                    parse(rgb, defaultColor)
                }
                else -> {
                    android.graphics.Color.parseColor(toParse)
                }
            }
        } catch (e: Exception) {
            defaultColor
        }
    }
}
