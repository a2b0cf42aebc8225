/*
 * Holds two reusable composable lambdas as mutable JVM fields: lambda_1 draws the back icon tinted
 * white, and lambda_2 renders a sample CustomTopBar with the chat icon, a fixed title, the primary
 * color and a back action that does nothing.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.composables

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import de.dortevo.university.mobile.languageapplication.R

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsCustomTopBarKt {
    @JvmField
    var lambda_1: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_back_dark_blue_24dp),
            contentDescription = "back",
            tint = Color.White
        )
    }

    /**
     * remember keeps one empty lambda instance across recompositions, so onBackAction stays equal
     * from one frame to the next.
     */
    @JvmField
    var lambda_2: @Composable () -> Unit = {
        CustomTopBar(
            icon = R.drawable.ic_personal_coach_chat,
            title = "Custom TopBar",
            onBackAction = remember { {} },
            backgroundColor = colorResource(R.color.ak_primary_color)
        )
    }
}
