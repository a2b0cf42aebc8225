/*
 * Draws the app's top bar with a shadow, padded below the status bar, showing either the logo or a
 * text title and, when asked, a back arrow. The title slot chooses between logo and text from the
 * title string alone, and the navigation slot is filled only when a back callback is passed.
 * Background, title and icon colours are read from MaterialTheme.colorScheme, including the
 * topBarTextColor extension, so they follow whichever theme wraps the call, as the previews below
 * show with DortevoTheme.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.composables

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.compose.theme.DortevoTheme
import de.dortevo.university.mobile.languageapplication.compose.theme.topBarTextColor

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SimpleTopBar(title: String = "", onBackAction: (() -> Unit)? = null) {
    // The shadow comes before the status bar padding, so it is drawn around the whole padded area,
    // not just the part below the status bar.
    TopAppBar(
        modifier = Modifier
            .shadow(elevation = 6.dp)
            .statusBarsPadding()
            .fillMaxWidth(),
        title = {
            // Without a title the logo is shown instead
            if (title.isEmpty()) {
                // A null contentDescription means accessibility services skip the logo.
                Image(
                    painter = painterResource(id = R.drawable.ic_dortevo_logo_toolbar),
                    contentDescription = null,
                )
            } else {
                Text(text = title)
            }
        },
        navigationIcon = {
            onBackAction
                ?.let {
                    // This is reached only when a callback was given; with null, let is skipped
                    // and the navigation slot stays empty.
                    IconButton(onClick = onBackAction) {
                        Icon(
                            tint = MaterialTheme.colorScheme.topBarTextColor,
                            painter = painterResource(id = R.drawable.ic_arrow),
                            contentDescription = "back",
                        )
                    }
                }
        },
        actions = {},
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.background,
            navigationIconContentColor = MaterialTheme.colorScheme.topBarTextColor,
            titleContentColor = MaterialTheme.colorScheme.topBarTextColor,
        ),
    )
}

@Composable
private fun SimplePreview() {
    DortevoTheme {
        // With no arguments, the empty default title gives the logo and the null default callback
        // hides the back arrow.
        SimpleTopBar()
    }
}

@Composable
private fun SimplePreviewWBack() {
    DortevoTheme {
        // An explicitly empty title renders the same as leaving it out, so this shows the logo
        // together with a back arrow.
        SimpleTopBar(
            title = "",
            onBackAction = {},
        )
    }
}

@Composable
private fun SimplePreviewWBackAndLogo() {
    DortevoTheme {
        SimpleTopBar(
            onBackAction = {},
        )
    }
}
