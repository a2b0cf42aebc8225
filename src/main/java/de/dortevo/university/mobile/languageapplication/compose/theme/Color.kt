/*
 * Defines the app palette as top-level Compose colors, then builds role names such as progress and
 * snackbar colors as aliases of those base values, so changing one base color changes every alias
 * that points at it. The ColorScheme extension properties at the end return fixed palette colors
 * and ignore the scheme they are read from, so they give the same value in any theme.
 */
package de.dortevo.university.mobile.languageapplication.compose.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Color(Long) reads the literal as 0xAARRGGBB, so a leading FF means fully opaque and a smaller
 * first byte adds transparency.
 */
val akPureBlack = Color(0xff000000)

val akPrimaryColor = Color(0xFF357CA2)
val akSecondaryColor = Color(0xFFF2F2F2)
val akDarkBlue = Color(0xFF172B53)
val akDarkRed = Color(0xFF9F1D22)
val akBrightBlue = Color(0xFF33B8E3)
val akMediumBlue = Color(0xFF2C6685)

val akLightGray = Color(0xFFE2E5E8)
val akNeutralGray = Color(0xFF67696A)
val akGray50100 = Color(0xFFF5F5F5)

val akLighterGray = Color(0xffe8eaec)
val akSuccessGreen = Color(0xFF117B42)
val akWarningOrange = Color(0xFFEFB71F)

val akListItemSelectedBackground = Color(0xFFE2E5E8)

val akWhite = Color.White
val akDarkGray = Color(0xFFB0BAC1)

/**
 * Alpha 0x33 is 51 of 255, about 20 percent opacity, giving a faint highlight over white or the
 * primary blue.
 */
val akWhiteColorControlHighlight = Color(0x33ffffff)
val akBlueColorControlHighlight = Color(0x33357CA2)

val akLightenBlueColor = Color(0xFFA3C3D4)
val akLightenBlueColorTransparent = Color(0xFFF2F5FA)

val akBrightBlueLight = Color(0xFFC0F2FF)
val akBrightDarkerYellow = Color(0xFFFFC801)
val akBrightYellow = Color(0xFFFFE923)
val akLightYellow = Color(0xFFFFF200)


val akDarkGreen = Color(0xFF117B42)
val akLightGreen = Color(0xFFB8D436)

val akLightTan = Color(0xFFF4F1AC)
val akErrorRed = Color(0xFFC4401A)
val akPink = Color(0xFFC783CC)
val akBlueUnicef = Color(0xFF00AEFD)
val akCertificateBgColor = Color(0xFFE1F0F5)

/**
 * The six sky stops mirror each other: akSky1 equals akSky5 and akSky2 equals akSky4, with akSky6
 * set to the primary blue.
 */
val akSky1 = Color(0xFF33B8E3)
val akSky2 = Color(0xFFC0F2FF)
val akSky3 = Color(0xFFFFFEE3)
val akSky4 = Color(0xFFC0F2FF)
val akSky5 = Color(0xFF33B8E3)
val akSky6 = Color(0xFF357CA2)

val akProgressDarkGreen = Color(0xFF009746)
val akProgressLightGreen = Color(0xFF8CD232)
val akProgressYellow = Color(0xFFFFF800)
val akProgressLightOrange = Color(0xFFFFC801)
val akProgressDarkOrange = Color(0xFFFF8001)
val akProgressRed = Color(0xFFF04047)

val akSpotPingOk = Color(0xFF019A39)
val akSpotPingWarning = Color(0xFFF8B201)

//map color
val mapWhiteBackground = Color(0xFFFAFAFA)

// General color names
val akPrimaryFontColor = Color.White
val akSecondaryFontColor = Color(0xFF666666)
val akFontColor = Color.Black

val akDisabledBackgroundColor = Color(0xFFF2F2F2)
val akDisabledFontColor = Color(0xFF9B9B9B)

val akMenuBackground = Color(0xFFFFFFFF)
val akToolbarBackground = Color(0xFFFFFFFF)

/**
 * Aliases must stay below their targets, since the top-level properties of a file are initialized
 * in the order they appear.
 */
val akProgressColor = akPrimaryColor
val akProgressOpaqueColor = akProgressDarkOrange

// Snackbar color names
val akSnackbarInfoBackgroundColor = akProgressColor
val akSnackbarInfoFontColor = Color.White

val akSnackbarSuccessBackgroundColor = akDarkGreen
val akSnackbarSuccessFontColor = Color.White

val akSnackbarWarningBackgroundColor = akWarningOrange
val akSnackbarWarningFontColor = Color.White

/**
 * Resolves through akSnackbarInfoBackgroundColor and akProgressColor to akPrimaryColor.
 */
val akSnackbarApplyBackgroundColor = akSnackbarInfoBackgroundColor
val akSnackbarApplyFontColor = Color.White

val akSnackbarImplyBackgroundColor = akProgressOpaqueColor
val akSnackbarImplyFontColor = Color.White

val akSnackbarErrorBackgroundColor = akErrorRed
val akSnackbarErrorFontColor = Color.White

val akAvatarButtonOverlay = Color(0x56286281)

/**
 * Black at alpha 0x52, which is 82 of 255 or about 32 percent, dims the content behind it.
 */
val akActivityTransparentBackground = Color(0x52000000)
val akTransparent = Color.Transparent
val akActivityPip = Color(0xFFF6F6F6)

val akFontFaded = Color(0xFF67696A)
val akDividerColor = Color(0xFFE0E0E0)

/**
 * The getter returns the same palette color whatever ColorScheme it is called on.
 */
val ColorScheme.topBarTextColor: Color
    get() {
        return akMediumBlue
    }
val ColorScheme.neutralTextColor: Color
    get() {
        return akFontFaded
    }
val ColorScheme.lightGray: Color
    get() {
        return akLightGray
    }
val ColorScheme.mediumGray: Color
    get() {
        return akNeutralGray
    }
val ColorScheme.disabledContentColor: Color
    get() {
        return akDarkGray
    }
