package de.dortevo.university.mobile.languageapplication.ui.common.composables

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageContent
import coil3.compose.SubcomposeAsyncImageScope
import de.dortevo.university.mobile.languageapplication.R

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsImageWithCountDownWidgetKt {
    /**
     * This lambda function defines the content of the central image of the ImageWithCountDownWidget.
     * It is used inside Coil's SubcomposeAsyncImage and reacts to the painter's loading state:
     * - On success: Shows the actual image
     * - Otherwise (loading, empty or error): Shows the loading placeholder icon
     */
    @JvmField
    var lambda_1: @Composable SubcomposeAsyncImageScope.() -> Unit = {
        when (painter.state.collectAsState().value) {
            is AsyncImagePainter.State.Success -> {
                // collectAsState recomposes this block whenever the painter state changes, so the
                // placeholder is replaced as soon as loading succeeds.
                SubcomposeAsyncImageContent()
            }

            else -> {
                // Color.Unspecified keeps the drawable's own colours instead of tinting it with
                // the content colour. The null description marks the icon as decorative.
                Icon(
                    painter = painterResource(R.drawable.ic_image_loading_placeholder),
                    contentDescription = null,
                    tint = Color.Unspecified
                )
            }
        }
    }
}
