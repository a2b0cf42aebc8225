/*
 * Holds one reusable composable lambda for a row scope that draws the double-arrow-up drawable,
 * tinted with akPrimaryColor and with no content description, so accessibility services treat it
 * as decorative.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.devices.list

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.compose.theme.akPrimaryColor

object `ComposableSingletons$ComposablesKt` {

    @JvmField
    var `lambda-1`: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ak_keyboard_double_arrow_up),
            contentDescription = null,
            tint = akPrimaryColor
        )
    }
}
