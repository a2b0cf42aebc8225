/*
 * Shows the blue down-arrow drawable as a Material 3 icon for the trailing slot of
 * AKTextInputTrailingIconItem.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.composables.inputs

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import de.dortevo.university.mobile.languageapplication.R

@Composable
internal fun AKTextInputArrowDownIcon() {
    // A null description leaves the arrow unannounced by screen readers.
    Icon(
        painter = painterResource(id = R.drawable.ic_arrow_down_blue),
        contentDescription = null
    )
}
