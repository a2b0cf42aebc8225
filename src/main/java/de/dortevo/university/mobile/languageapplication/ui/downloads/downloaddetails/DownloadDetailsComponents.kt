/*
 * Renders one row of the download-details list: the title as headline, a status sentence beneath
 * it, and a fixed 40dp trailing slot whose content depends on the item's Status. The same Status
 * value drives both getStatusText and the trailing when, so each status maps to one text and one
 * trailing widget. For UPDATE_AVAILABLE and UPDATING the slot holds DownloadButtonComponent, which
 * receives the row's onItemClicked. The button is enabled only for UPDATE_AVAILABLE, so that is
 * the only state in which a tap reaches the callback. The other statuses show a spinner, a warning
 * icon, a check icon or nothing, and the preview functions at the end render one row per status.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads.downloaddetails

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.compose.theme.akLightenBlueColor
import de.dortevo.university.mobile.languageapplication.compose.theme.akPrimaryColor
import de.dortevo.university.mobile.languageapplication.compose.theme.akSuccessGreen
import de.dortevo.university.mobile.languageapplication.compose.theme.akTransparent
import de.dortevo.university.mobile.languageapplication.compose.theme.akWarningOrange
import de.dortevo.university.mobile.languageapplication.compose.theme.akWhite
import de.dortevo.university.mobile.languageapplication.compose.theme.fontStyleDefault
import de.dortevo.university.mobile.languageapplication.compose.theme.fontStyleSmallest

/**
 * The default no-op callback lets previews and display-only rows omit the handler; the callback is
 * never attached to the ListItem itself, only handed to the trailing button, so tapping the row
 * elsewhere does nothing.
 */
@Composable
fun DownloadDetailsListItem(
    title: String,
    status: DownloadDetailListItem.Status,
    onItemClicked: () -> Unit = { /*do Nothing by default*/ },
) {
    // The white container and zero tonal and shadow elevation keep the row's background flat, with
    // no elevation tint or shadow.
    ListItem(
        modifier = Modifier.fillMaxWidth(),
        headlineContent = {
            Text(
                text = title,
                style = fontStyleDefault,
                modifier = Modifier.fillMaxWidth()
            )
        },
        supportingContent = {
            Text(
                text = getStatusText(status),
                style = fontStyleSmallest
            )
        },
        colors = ListItemDefaults.colors(containerColor = akWhite),
        trailingContent = {

            Box(
                modifier = Modifier.size(40.dp),
                contentAlignment = Alignment.Center
            ) {
                // The fixed 40dp box keeps the trailing slot the same size whichever branch is
                // chosen, so the title and status text keep the same width when the status
                // changes.
                when (status) {
                    DownloadDetailListItem.Status.NONE -> {
                        // A zero-size spacer keeps the box empty, but the box itself still takes
                        // its 40dp.
                        Spacer(modifier = Modifier.size(0.dp))
                    }

                    // While updating, the button shows a spinner inside a primary-coloured border
                    // but stays disabled, because isHighlighted is false, so repeated taps do not
                    // call onItemClicked again.
                    DownloadDetailListItem.Status.UPDATING -> {
                        DownloadButtonComponent(
                            isHighlighted = false,
                            isUpdating = true,
                            onClick = onItemClicked
                        )
                    }

                    DownloadDetailListItem.Status.CHECKING_UPDATE -> {
                        // This uses the same 16dp size and 2dp stroke as the spinner in
                        // DownloadIcon; checking and updating differ only in the outlined button
                        // drawn around the updating spinner.
                        CircularProgressIndicator(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .size(16.dp),
                            color = akPrimaryColor,
                            strokeWidth = 2.dp
                        )
                    }

                    DownloadDetailListItem.Status.ERROR -> {
                        Icon(
                            imageVector = Icons.Outlined.Warning,
                            contentDescription = "warning", tint = akWarningOrange
                        )

                    }

                    DownloadDetailListItem.Status.UPDATED -> {
                        Icon(
                            imageVector = Icons.Outlined.CheckCircle,
                            contentDescription = stringResource(R.string.download_details_download_complete_icon_description),
                            tint = akSuccessGreen
                        )
                    }

                    // This is the only status that passes isHighlighted = true, so it is the only
                    // state where the button is enabled and clickable.
                    DownloadDetailListItem.Status.UPDATE_AVAILABLE -> {
                        DownloadButtonComponent(
                            isHighlighted = true,
                            isUpdating = false,
                            onClick = onItemClicked
                        )
                    }
                }
            }

        },
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    )
}

/**
 * Only isHighlighted decides enabled; isUpdating changes just the border colour and the icon. For
 * example, isUpdating = true with isHighlighted = false gives a disabled button with a primary
 * border and a spinner, and with both flags false, the defaults, it gives a disabled button with a
 * faded border and a faded arrow.
 */
@Composable
fun DownloadButtonComponent(
    isUpdating: Boolean = false,
    isHighlighted: Boolean = false,
    onClick: () -> Unit = {},
) {
    // Zero content padding lets the icon use the whole 40dp square instead of being squeezed by
    // the button's default padding.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.size(40.dp),
        enabled = isHighlighted,
        shape = RoundedCornerShape(percent = 20),
        colors = ButtonDefaults.buttonColors(
            containerColor = akTransparent,
            contentColor = akPrimaryColor,
            disabledContainerColor = akWhite
        ),
        border = BorderStroke(
            width = 1.dp,
            color = if (isUpdating || isHighlighted) akPrimaryColor else akLightenBlueColor
        ),
        contentPadding = PaddingValues(0.dp),
        content = { DownloadIcon(isUpdating, isHighlighted) }
    )
}


/**
 * The download button's icon: a small spinner while updating, otherwise a download arrow in the
 * primary colour when highlighted and in the faded blue when not.
 */
@Composable
private fun DownloadIcon(isUpdating: Boolean, isHighlighted: Boolean) {
    // isUpdating is checked first, so when both flags are true only the spinner is shown.
    if (isUpdating) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = akPrimaryColor,
            strokeWidth = 2.dp
        )
    } else {
        Icon(
            imageVector = Icons.Outlined.Download,
            contentDescription = stringResource(R.string.download_details_download_icon_description),
            tint = if (isHighlighted) akPrimaryColor else akLightenBlueColor
        )
    }
}

@Composable
private fun getStatusText(
    status: DownloadDetailListItem.Status,
): String {
    // Used as an expression, this when must cover every Status value, so adding a value to the
    // enum fails to compile until a text is chosen here.
    val statusText = when (status) {
        DownloadDetailListItem.Status.CHECKING_UPDATE -> {
            stringResource(R.string.download_details_checking_updates)
        }

        DownloadDetailListItem.Status.UPDATED -> {
            stringResource(R.string.download_details_already_updated)
        }

        DownloadDetailListItem.Status.UPDATE_AVAILABLE -> {
            stringResource(R.string.download_details_new_version_available)
        }

        DownloadDetailListItem.Status.ERROR -> {
            stringResource(R.string.download_details_error_checking_updates)
        }

        DownloadDetailListItem.Status.NONE -> {
            ""
        }

        DownloadDetailListItem.Status.UPDATING -> {
            stringResource(R.string.download_details_download_in_progress)
        }
    }
    return statusText
}

/**
 * Each preview passes no click handler, so the default no-op is used; together the six previews
 * cover all six Status values.
 */
@Composable
@Preview
fun ListItemPreview1() {
    DownloadDetailsListItem(
        title = "Title",
        status = DownloadDetailListItem.Status.UPDATE_AVAILABLE
    )
}

@Composable
@Preview
fun ListItemPreview2() {
    DownloadDetailsListItem(
        title = "Title",
        status = DownloadDetailListItem.Status.UPDATED
    )
}

@Composable
@Preview
fun ListItemPreview3() {
    DownloadDetailsListItem(
        title = "Title",
        status = DownloadDetailListItem.Status.UPDATING
    )
}

@Composable
@Preview
fun ListItemPreview4() {
    DownloadDetailsListItem(
        title = "Title",
        status = DownloadDetailListItem.Status.ERROR
    )
}

@Composable
@Preview
fun ListItemPreview5() {
    DownloadDetailsListItem(
        title = "Title",
        status = DownloadDetailListItem.Status.CHECKING_UPDATE
    )
}

@Composable
@Preview
fun ListItemPreview6() {
    DownloadDetailsListItem(
        title = "Title",
        status = DownloadDetailListItem.Status.NONE
    )
}
