/*
 * Builds, on first use, a formatter for the default locale's currency layout that prints whole
 * amounts with no currency symbol.
 */
package de.dortevo.university.mobile.languageapplication.ui.util

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

val virtualMoneyFormatter: DecimalFormat by lazy {
    val localeCurrencyFormatter = NumberFormat.getCurrencyInstance(Locale.getDefault()) as DecimalFormat

    val symbols = localeCurrencyFormatter.decimalFormatSymbols.apply {
        currencySymbol = ""
    }

    // Whole units only, so 12.6 prints as 13 under DecimalFormat's default half-even rounding.
    localeCurrencyFormatter.maximumFractionDigits = 0
    // The getter returns a copy, so the emptied symbol only takes effect once the symbols are set
    // back.
    localeCurrencyFormatter.decimalFormatSymbols = symbols
    localeCurrencyFormatter
}
