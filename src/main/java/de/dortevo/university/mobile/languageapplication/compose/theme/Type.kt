/*
 * Defines the app's text styles as plain TextStyle values, all in the default font family and
 * akFontColor, with sizes from 24sp down to 8sp. Only the two largest are bold. A second set
 * exposes the same objects under capitalised names. In Kotlin both fontStyleLarge and
 * FontStyleLarge would compile to a Java getter named getFontStyleLarge, so each capitalised alias
 * gets its own JVM getter name to avoid a clash.
 */
package de.dortevo.university.mobile.languageapplication.compose.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Text styles of the app, from the largest to the smallest; screens adapt them with copy(...).
 */
val fontStyleXLarge = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.Bold, fontSize = 24.sp, color = akFontColor)
val fontStyleLarge = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.Bold, fontSize = 20.sp, color = akFontColor)
val fontStyleDefault = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.Normal, fontSize = 16.sp, color = akFontColor)
val fontStyleNormal = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.Normal, fontSize = 14.sp, color = akFontColor)
val fontStyleSmall = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.Normal, fontSize = 12.sp, color = akFontColor)
val fontStyleSmallest = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.Normal, fontSize = 10.sp, color = akFontColor)
val fontStyleUltraSmall = TextStyle(fontFamily = FontFamily.Default, fontWeight = FontWeight.Normal, fontSize = 8.sp, color = akFontColor)

// The same styles under the capitalised names some screens import.
@get:JvmName("getCapitalisedFontStyleLarge")
val FontStyleLarge = fontStyleLarge
/**
 * Without this JvmName the getter would clash with the one for fontStyleDefault.
 */
@get:JvmName("getCapitalisedFontStyleDefault")
val FontStyleDefault = fontStyleDefault
/**
 * Unlike the other capitalised names, this one is a new style: the 16sp default recoloured with
 * akFontFaded. No lowercase property has the same getter name, so it needs no JvmName.
 */
val FontStyleFaded = fontStyleDefault.copy(color = akFontFaded)
@get:JvmName("getCapitalisedFontStyleSmall")
val FontStyleSmall = fontStyleSmall
@get:JvmName("getCapitalisedFontStyleSmallest")
val FontStyleSmallest = fontStyleSmallest
@get:JvmName("getCapitalisedFontStyleUltraSmall")
val FontStyleUltraSmall = fontStyleUltraSmall
