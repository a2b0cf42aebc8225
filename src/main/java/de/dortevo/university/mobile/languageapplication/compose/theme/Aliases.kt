package de.dortevo.university.mobile.languageapplication.compose.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color

// Capitalised names of the colours and dimensions in Color.kt and Dimensions.kt, as some
// screens import them.
val AkWhite = akWhite
val AkPrimaryColor = akPrimaryColor
val AkDarkBlue = akDarkBlue
val AkDarkGreen = akDarkGreen
val AkErrorRed = akErrorRed
val AkBrightYellow = akBrightYellow
val AkGray50100 = akGray50100
val AkLightGray = akLightGray
val AkLightenBlueColor = akLightenBlueColor
val AkProgressDarkGreen = akProgressDarkGreen
val AkCertificateBgColor = akCertificateBgColor

val chatBubbleCornerRadius = ChatBubbleCornerRadius
val chatBubblePadding = ChatBubblePadding
val maxInputViewWidth = MaxInputViewWidth

// Function forms of the ColorScheme extension properties.
fun getNeutralTextColor(colorScheme: ColorScheme): Color = colorScheme.neutralTextColor

fun getDisabledContentColor(colorScheme: ColorScheme): Color = colorScheme.disabledContentColor
