/*
 * Lays out a fixed-size diploma page in Compose: a background color and drawable fill the page
 * box, and a padded, slightly translucent white card sits on top. The card gets all of its text
 * from DiplomaComponentData and stacks it in a column. A weighted spacer pushes the teacher's
 * signature block and a row of logos to the bottom of that column. The card's layout direction is
 * chosen from the isRtl flag and applies to everything inside it, so the text and the logo row
 * mirror together. The previews render the signature, the logo row with one to three partners, and
 * the whole page in both directions.
 */
package de.dortevo.university.mobile.languageapplication.ui.diploma

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.compose.theme.AkCertificateBgColor
import de.dortevo.university.mobile.languageapplication.compose.theme.AkWhite
import de.dortevo.university.mobile.languageapplication.compose.theme.DortevoTheme
import de.dortevo.university.mobile.languageapplication.compose.theme.FontStyleDefault
import de.dortevo.university.mobile.languageapplication.compose.theme.FontStyleLarge
import de.dortevo.university.mobile.languageapplication.compose.theme.FontStyleSmall

@Composable
internal fun DiplomaPdfComponent(
    modifier: Modifier = Modifier,
    diplomaComponentData: DiplomaComponentData,
    isRtl: Boolean = false
) {
    // The page size comes from dimension resources rather than from the caller, so any size the
    // caller's modifier sets is followed by these fixed height and width calls. Box draws its
    // children in order, so the background image is painted first and the card covers it.
    Box(
        modifier = modifier
            .height(dimensionResource(id = R.dimen.diploma_pdf_height))
            .width(dimensionResource(id = R.dimen.diploma_pdf_width))
            .background(color = AkCertificateBgColor)
    ) {
        Image(
            painter = painterResource(id = R.drawable.ic_shape_a_bg),
            contentDescription = stringResource(id = R.string.empty_string),
            modifier = Modifier.fillMaxSize()
        )

        // The horizontal and vertical padding insets the card from the page edges, which leaves a
        // border of the background drawable visible around it.
        CertificateCard(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    horizontal = dimensionResource(id = R.dimen.diploma_padding_horizontal),
                    vertical = dimensionResource(id = R.dimen.diploma_padding_vertical)
                ),
            diplomaComponentData = diplomaComponentData,
            isRtl = isRtl
        )
    }
}

@Composable
private fun CertificateCard(
    modifier: Modifier,
    diplomaComponentData: DiplomaComponentData,
    isRtl: Boolean
) {
    // Direction is recomputed whenever isRtl changes
    val direction = remember(isRtl) { if (isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr }
    // Only the card subtree gets this direction; the background image above is laid out in
    // whatever direction the caller already provides.
    CompositionLocalProvider(LocalLayoutDirection provides direction) {
        // The 0.9 alpha lets the background drawable show faintly through the white card, and the
        // rectangle shape gives it square corners.
        Surface(
            modifier = modifier,
            shape = RectangleShape,
            color = AkWhite.copy(alpha = 0.9f),
            tonalElevation = 0.dp,
            content = { CertificateCardContent(diplomaComponentData = diplomaComponentData) }
        )
    }
}

/**
 * The card's text from top to bottom, then the teacher's signature and the partner logos.
 */
@Composable
private fun CertificateCardContent(diplomaComponentData: DiplomaComponentData) {
    // fillMaxSize gives the column a bounded height taken from the fixed page box, which the
    // weighted spacer below needs in order to have space to fill.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Large and default styles alternate so the header, student name and diploma title stand
        // out from the connecting sentences, and the details use the small style.
        Text(text = diplomaComponentData.diplomaHeader, style = FontStyleLarge)
        Text(text = diplomaComponentData.diplomaIntro, style = FontStyleDefault)
        Text(text = diplomaComponentData.studentName, style = FontStyleLarge)
        Text(text = diplomaComponentData.diplomaPassed, style = FontStyleDefault)
        Text(text = diplomaComponentData.diplomaTitle, style = FontStyleLarge)
        Text(text = diplomaComponentData.diplomaDetails, style = FontStyleSmall)
        // The spacer takes up all height the texts leave unused, so the signature and logos sit at
        // the bottom however long the texts are.
        Spacer(modifier = Modifier.weight(1f))
        TeachersSignature(modifier = Modifier.fillMaxWidth(), text = diplomaComponentData.diplomaTeacher)
        PartnerLogos(diplomaComponentData.partners, Modifier.fillMaxWidth())
    }
}

/**
 * Draws a fixed 144 by 60 dp signature image above a full-width caption; a caption containing a
 * newline is rendered as two lines.
 */
@Composable
internal fun TeachersSignature(
    modifier: Modifier,
    text: String
) {
    Column(modifier = modifier) {
        Image(
            painter = painterResource(id = R.drawable.ic_roger_signature),
            contentDescription = stringResource(R.string.empty_string),
            modifier = Modifier
                .height(60.dp)
                .width(144.dp)
        )
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            style = FontStyleSmall
        )
    }
}

@Composable
internal fun PartnerLogos(
    list: List<PartnerInformation>,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is applied first and the 72 dp height cap after it, so the row is
    // never taller than 72 dp even if the caller asks for more.
    Row(
        modifier = Modifier
            .then(modifier)
            .heightIn(max = 72.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The row aligns items to the top, but this logo overrides that and is centered
        // vertically, so it lines up with the middle of partner logos that are taller than it.
        CorporateLogo(
            modifier = Modifier.align(Alignment.CenterVertically),
            logoResId = R.drawable.ic_dortevo_logo
        )
        // The weighted spacer pushes the partner logos to the far end of the row. In a
        // right-to-left layout the ends swap, so the own logo moves to the right. With an empty
        // list, the own logo sits alone at the start.
        Spacer(modifier = Modifier.weight(1f))
        list.forEach { info ->
            CorporateLogo(modifier = Modifier, logoResId = info.logoResId)
        }
    }
}

/**
 * Each logo is at least 68 dp tall and at most 96 dp wide, so inside the 72 dp row its height
 * stays between 68 and 72 dp.
 */
@Composable
private fun CorporateLogo(
    modifier: Modifier,
    logoResId: Int
) {
    Image(
        painter = painterResource(id = logoResId),
        contentDescription = stringResource(id = R.string.empty_string),
        modifier = modifier
            .defaultMinSize(minHeight = 68.dp)
            .widthIn(max = 96.dp)
            .then(modifier)
    )
}

/**
 * Renders the signature block alone inside the app theme to check how the image and caption stack.
 */
@Preview(name = "ltr")
@Composable
private fun TeacherSignaturePreview() {
    DortevoTheme {
        Surface {
            TeachersSignature(
                modifier = Modifier.fillMaxWidth(),
                text = "Jane Roe\nteacher"
            )
        }
    }
}

/**
 * Forces right-to-left layout without the app theme, so the caption's alignment can be compared
 * with the left-to-right preview.
 */
@Preview(name = "rtl")
@Composable
private fun TeacherSignaturePreviewRtl() {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Surface {
            TeachersSignature(
                modifier = Modifier.fillMaxWidth(),
                text = "Jane Roe\nteacher"
            )
        }
    }
}

/**
 * One partner logo after the spacer, to check spacing against the own logo.
 */
@Preview(name = "1 escapee-light", showBackground = true)
@Composable
private fun OnePartnerPreview() {
    DortevoTheme {
        Surface {
            PartnerLogos(listOf(PartnerInformation.Unicef()), Modifier.fillMaxWidth())
        }
    }
}

/**
 * Same single-partner row mirrored, so the own logo should appear on the right.
 */
@Preview(name = "1 escapee-rtl", showBackground = true)
@Composable
private fun OnePartnerPreviewRTL() {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Surface {
            PartnerLogos(listOf(PartnerInformation.Unicef()), Modifier.fillMaxWidth())
        }
    }
}

/**
 * Two partner logos, placed 16 dp apart by the row's spacing.
 */
@Preview(name = "2 escapee-light", showBackground = true)
@Composable
private fun TwoPartnersPreview() {
    DortevoTheme {
        Surface {
            PartnerLogos(
                listOf(PartnerInformation.Unicef(), PartnerInformation.UNHCR()),
                Modifier.fillMaxWidth()
            )
        }
    }
}

/**
 * Two partner logos in right-to-left order, to check that their order mirrors as well.
 */
@Preview(name = "2 escapee-rtl", showBackground = true)
@Composable
private fun TwoPartnersPreviewRTL() {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Surface {
            PartnerLogos(
                listOf(PartnerInformation.Unicef(), PartnerInformation.UNHCR()),
                Modifier.fillMaxWidth()
            )
        }
    }
}

/**
 * Three partners plus the own logo take at most about 4 × 96 + 3 × 16 = 432 dp of width, which the
 * preview checks against the available row width.
 */
@Preview(name = "3 escapee-light", showBackground = true)
@Composable
private fun ThreePartnersPreview() {
    DortevoTheme {
        Surface {
            PartnerLogos(
                listOf(
                    PartnerInformation.Unicef(),
                    PartnerInformation.UNHCR(),
                    PartnerInformation.SOSChildrensVillages()
                ),
                Modifier.fillMaxWidth()
            )
        }
    }
}

/**
 * Public full-page preview filled with seven positional sample strings; right-to-left is requested
 * through isRtl, so only the card is mirrored.
 */
@Preview(name = "rtl")
@Composable
fun DiplomaPdfComponentPreviewRTL() {
    DiplomaPdfComponent(
        diplomaComponentData = DiplomaComponentData(
            "diploma",
            "This document is to clarify that",
            "John Doe",
            "successfully passed the Sample test on 2024-08-08",
            "English 200 words - level A0",
            "The student has passed the test digitally.\nThe test result indicates that the student has learned two hundred English words.",
            "Jane Roe\nteacher",
        ),
        isRtl = true
    )
}

/**
 * Same sample data in left-to-right, for side-by-side comparison with the mirrored page.
 */
@Preview(name = "ltr")
@Composable
fun DiplomaPdfComponentPreviewLTR() {
    DiplomaPdfComponent(
        diplomaComponentData = DiplomaComponentData(
            "diploma",
            "This document is to clarify that",
            "John Doe",
            "successfully passed the Sample test on 2024-08-08",
            "English 200 words - level A0",
            "The student has passed the test digitally.\nThe test result indicates that the student has learned two hundred English words.",
            "Jane Roe\nteacher",
        ),
        isRtl = false
    )
}
