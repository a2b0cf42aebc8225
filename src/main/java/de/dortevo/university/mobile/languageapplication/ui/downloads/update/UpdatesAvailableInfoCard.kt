/*
 * Shows a card telling the user that updates are available, with a title row, two tappable text
 * actions and a full-width divider underneath. UpdatesAvailableInfoCard stacks Header and Buttons,
 * separated by spacers, inside a horizontally padded column, then draws Divider outside that
 * padding. The two click lambdas pass straight through to the action texts, and the card keeps no
 * state of its own.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads.update

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.compose.theme.akDarkBlue
import de.dortevo.university.mobile.languageapplication.compose.theme.akDividerColor
import de.dortevo.university.mobile.languageapplication.compose.theme.akPrimaryColor
import de.dortevo.university.mobile.languageapplication.compose.theme.fontStyleDefault

/**
 * Both callbacks default to no-ops, so the card can be shown without wiring any actions. The given
 * modifier goes to the button row, not to the outer column.
 */
@Composable
fun UpdatesAvailableInfoCard(
    modifier: Modifier = Modifier,
    onUpdateClick: () -> Unit = {},
    onDetailsClick: () -> Unit = {},
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // This padding insets the header and the buttons. The divider is a sibling of this column,
        // so it stays edge to edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = dimensionResource(id = R.dimen.global_spacing_16)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // The same spacing above the header and below the buttons gives the content equal
            // space at top and bottom.
            Spacer(modifier = Modifier.height(dimensionResource(id = R.dimen.global_spacing_16)))

            Header()

            Spacer(modifier = Modifier.height(dimensionResource(id = R.dimen.default_margin)))

            Buttons(
                modifier = modifier,
                onUpdateClick = onUpdateClick,
                onDetailsClick = onDetailsClick
            )

            Spacer(modifier = Modifier.height(dimensionResource(id = R.dimen.global_spacing_16)))
        }

        Divider()
    }
}

@Composable
private fun Divider() {
    // A Box with no content gets its size only from the modifier: full width and divider_height
    // tall, filled with akDividerColor.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(dimensionResource(id = R.dimen.divider_height))
            .background(akDividerColor)
    )
}

@Composable
private fun Buttons(
    modifier: Modifier,
    onUpdateClick: () -> Unit = {},
    onDetailsClick: () -> Unit = {}
) {
    // fillMaxWidth is chained after the caller's modifier, so modifiers supplied by the caller are
    // applied first.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Horizontal gap made from start padding only
        Spacer(
            modifier = Modifier.padding(
                start = dimensionResource(id = R.dimen.global_spacing_28),
                top = 0.dp,
                end = 0.dp,
                bottom = 0.dp
            )
        )

        // Only the label's own bounds are clickable, so the tap target is only as large as the
        // rendered text.
        Text(
            text = stringResource(id = R.string.downloader_update_button),
            modifier = Modifier.clickable(onClick = onUpdateClick),
            style = fontStyleDefault.copy(
                color = akPrimaryColor
            ),
        )

        // Like the leading spacer, this one has no content, so its width equals its start padding
        // of global_spacing_40 between the two actions.
        Spacer(
            modifier = Modifier.padding(
                start = dimensionResource(id = R.dimen.global_spacing_40),
                top = 0.dp,
                end = 0.dp,
                bottom = 0.dp
            )
        )

        Text(
            text = stringResource(id = R.string.downloads_update_card_see_details),
            modifier = Modifier.clickable(onClick = onDetailsClick),
            style = fontStyleDefault.copy(
                color = akPrimaryColor
            ),
        )
    }
}

@Composable
private fun Header() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The contentDescription lets screen readers announce the icon, and the tint recolours the
        // drawable to akPrimaryColor.
        Icon(
            painter = painterResource(id = R.drawable.ic_update_white_24dp),
            contentDescription = stringResource(id = R.string.downloads_update_available_title_image_content_description),
            tint = akPrimaryColor
        )

        Spacer(modifier = Modifier.width(dimensionResource(id = R.dimen.half_margin)))

        // The title uses akDarkBlue, while the actions below use akPrimaryColor.
        Text(
            text = stringResource(id = R.string.downloads_update_card_title),
            style = fontStyleDefault.copy(
                color = akDarkBlue
            )
        )
    }
}

@Preview
@Composable
private fun PreviewUpdatesAvailableInfoCard() {
    // Uses only the default arguments, so the preview shows the card with no-op clicks.
    UpdatesAvailableInfoCard()
}
