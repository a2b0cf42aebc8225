package de.dortevo.university.mobile.languageapplication.ui.util

import kotlin.math.ln
import kotlin.math.pow

/**
 * Format bytes to a more human-readable format (KB, MB, GB, etc.).
 *
 * @return The human-readable string.
 */
fun Long.formatFileSize(): String {
    // Zero and negative sizes both return "0 B", which also keeps ln() away from zero and negative
    // input.
    if (this <= 0) {
        return "0 B"
    }

    val units = arrayOf(
        "B",
        "KB",
        "MB",
        "GB",
        "TB",
        "PB",
        "EB",
        "ZB",
        "YB",
    )

    // Integer part of log base 1024, e.g. 1536 gives 1.06, so index 1 and "1.5 KB"; Long.MAX_VALUE
    // gives 6, so the index stays within units.
    @Suppress("MagicNumber")
    val unitIndex = (ln(this.toDouble()) / ln(1024.0)).toInt()
    @Suppress("MagicNumber")
    return String.format("%.1f %s", this / 1024.0.pow(unitIndex.toDouble()), units[unitIndex])
}
