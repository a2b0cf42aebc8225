/*
 * Builds a popup screen in Jetpack Compose that shows a title row, a scrollable list of subjects
 * with their child entries, and a footer with cancel and update buttons. The caller supplies the
 * data as DownloadsData items and picks which subject is expanded through selectedId. Each row
 * compares its subjectId with that id to decide whether to show its DownloadsChildData entries,
 * and each child gets an icon coloured by its UpdatedType. No state is held here, and the rows
 * have no click handlers, so a row only expands or collapses when the caller recomposes with a
 * different selectedId. Both button presses go straight to the onCancel and onUpdate callbacks.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads.update

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.compose.theme.AkBrightYellow
import de.dortevo.university.mobile.languageapplication.compose.theme.AkDarkBlue
import de.dortevo.university.mobile.languageapplication.compose.theme.AkDarkGreen
import de.dortevo.university.mobile.languageapplication.compose.theme.AkErrorRed
import de.dortevo.university.mobile.languageapplication.compose.theme.AkLightenBlueColor
import de.dortevo.university.mobile.languageapplication.compose.theme.AkPrimaryColor
import de.dortevo.university.mobile.languageapplication.compose.theme.AkWhite
import de.dortevo.university.mobile.languageapplication.compose.theme.FontStyleDefault
import de.dortevo.university.mobile.languageapplication.compose.theme.FontStyleLarge
import de.dortevo.university.mobile.languageapplication.ui.downloads.update.DownloadsChildData.UpdatedType

/**
 * Entry point of the popup, and stateless. The caller owns list and selectedId, and every default
 * lets it render empty. Expansion is worked out per item by equality with selectedId, so two items
 * sharing a subjectId would expand together.
 */
@Composable
fun AvailableUpdatesComponent(
    modifier: Modifier = Modifier,
    onCancel: () -> Unit = {},
    onUpdate: () -> Unit = {},
    list: List<DownloadsData> = emptyList(),
    selectedId: Long? = null
) {
    Box(
        modifier = modifier
    ) {
        // Insets the title, list and footer by the same start and end spacing, so their edges line
        // up.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = dimensionResource(id = R.dimen.global_spacing_16),
                    end = dimensionResource(id = R.dimen.global_spacing_16)
                )
        ) {
            Spacer(
                modifier = Modifier
                    .height(dimensionResource(id = R.dimen.global_spacing_16))
            )
            PopupTitleComponent(
                modifier = Modifier.padding(start = dimensionResource(id = R.dimen.default_margin))
            )
            Spacer(
                modifier = Modifier
                    .height(dimensionResource(id = R.dimen.global_spacing_20))
            )
            // The weight makes the list fill whatever height is left after the title, footer and
            // spacers. The footer therefore stays visible and the list scrolls instead of pushing
            // it off screen.
            MainListComponent(
                modifier = Modifier.weight(1f),
                list = list,
                selectedId = selectedId
            )
            Spacer(
                modifier = Modifier
                    .height(dimensionResource(id = R.dimen.global_spacing_16))
            )
            // The footer is placed after the weighted list, so it sits at the bottom of the column
            // for any list length.
            PopupFooterComponent(
                onCancel = onCancel,
                onUpdate = onUpdate
            )
            Spacer(
                modifier = Modifier
                    .height(dimensionResource(id = R.dimen.global_spacing_16))
            )
        }
    }
}

/**
 * Composes rows lazily by index, so only visible subjects are built. The expanded flag is worked
 * out per row when it is composed.
 */
@Composable
private fun MainListComponent(
    modifier: Modifier = Modifier,
    list: List<DownloadsData>,
    selectedId: Long? = null,
) {
    LazyColumn(
        modifier = modifier
    ) {
        // items(count) with list[index] stays inside bounds because count is taken from the same
        // list.
        items(count = list.size) { index ->
            val item = list[index]
            ListItemComponent(
                expanded = item.subjectId == selectedId,
                heading = item.heading,
                subHeading = item.subHeading,
                childData = item.childData
            )
        }
    }
}

/**
 * Right-aligns the two actions. Cancel keeps the button defaults (white fill, light blue border,
 * primary text), and update reverses this to a primary fill with white text.
 */
@Composable
private fun PopupFooterComponent(
    onCancel: () -> Unit = {},
    onUpdate: () -> Unit = {}
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        AkMaterialButton(
            buttonText = stringResource(id = R.string.cancel),
            onClick = onCancel,
        )
        Spacer(
            modifier = Modifier
                .width(dimensionResource(id = R.dimen.global_spacing_16))
        )
        AkMaterialButton(
            buttonText = stringResource(id = R.string.downloader_update_button),
            onClick = onUpdate,
            containerColor = AkPrimaryColor,
            borderColor = AkPrimaryColor,
            contentColor = AkWhite
        )
    }
}

/**
 * Shared outlined button. Only containerColor goes into the Material colour set. The label colour
 * is carried by the text style instead, so contentColor decides the label's colour.
 */
@Composable
private fun AkMaterialButton(
    buttonText: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
    containerColor: Color = AkWhite,
    borderColor: Color = AkLightenBlueColor,
    contentColor: Color = AkPrimaryColor
) {
    // The remaining button colours, including disabled ones, keep their Material defaults.
    val colors = ButtonDefaults.buttonColors(
        containerColor = containerColor
    )
    val border = BorderStroke(1.dp, borderColor)
    val shape = RoundedCornerShape(dimensionResource(id = R.dimen.button_radius))
    // The same padding on all four sides sets the button's height and width around the label.
    val contentPadding = PaddingValues(all = dimensionResource(id = R.dimen.default_margin))

    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        colors = colors,
        border = border,
        contentPadding = contentPadding,
    ) {
        Text(
            text = buttonText,
            style = FontStyleDefault.copy(
                color = contentColor
            )
        )
    }
}

/**
 * Renders one subject row: an arrow showing the expanded state, a square title card, and the sub
 * heading. Below it come the children, when they exist. It is internal, so other files in the
 * module can reuse the row.
 */
@Composable
internal fun ListItemComponent(
    modifier: Modifier = Modifier,
    expanded: Boolean = false,
    heading: String,
    subHeading: String,
    childData: List<DownloadsChildData> = emptyList()
) {
    Column(modifier = modifier.fillMaxWidth()) {
        Spacer(
            modifier = Modifier
                .height(dimensionResource(id = R.dimen.global_spacing_12))
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SubjectExpandCollapseIcon(isExpanded = expanded)
            Spacer(
                modifier = Modifier
                    .width(dimensionResource(id = R.dimen.half_margin))
            )
            SubjectTitleCardComponent(heading)
            Spacer(
                modifier = Modifier
                    .width(dimensionResource(id = R.dimen.default_margin))
            )
            Text(
                text = subHeading,
                style = FontStyleDefault.copy(
                    color = AkDarkBlue
                )
            )
        }
        Spacer(
            modifier = Modifier
                .height(dimensionResource(id = R.dimen.global_spacing_12))
        )
        // Both conditions are needed. An expanded item with no children still shows the down arrow
        // but adds nothing below the row.
        if (expanded && childData.isNotEmpty()) {
            ChildListComponent(childData = childData)
        }
    }
}

@Composable
private fun ChildListComponent(childData: List<DownloadsChildData>) {
    Column {
        for (data in childData) {
            ListItemComponentChild(
                heading = data.heading,
                subHeading = data.subHeading,
                updateType = data.updateType
            )
        }
    }
}

/**
 * Renders one child entry: an indented title card and a one-line sub heading on the left, and the
 * update-type icon pinned to the trailing edge.
 */
@Composable
private fun ListItemComponentChild(
    modifier: Modifier = Modifier,
    heading: String,
    subHeading: String,
    updateType: UpdatedType
) {
    Column(
        modifier = modifier.fillMaxWidth()
    ) {
        Spacer(
            modifier = Modifier
                .height(dimensionResource(id = R.dimen.global_spacing_12))
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The weighted inner row takes all width except the icon's. SpaceBetween then leaves
            // the icon flush at the end.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 28 spacing indent shifts the child's card to the right of the parent row's
                // card start, so children read as nested under the subject.
                Spacer(
                    modifier = modifier
                        .width(dimensionResource(id = R.dimen.global_spacing_28))
                )
                SubjectTitleCardComponent(heading)
                Spacer(
                    modifier = Modifier
                        .width(dimensionResource(id = R.dimen.default_margin))
                )
                // Weighting the sub heading and cutting it to one line with an ellipsis keeps a
                // long text from pushing the icon out of the row. The long repeated subheading in
                // the fourth preview item shows this.
                Text(
                    modifier = Modifier.weight(1f),
                    text = subHeading,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = FontStyleDefault.copy(
                        color = AkDarkBlue
                    )
                )
                // Keeps a small gap between the ellipsis and the icon box.
                Spacer(
                    modifier = Modifier
                        .width(dimensionResource(id = R.dimen.half_margin))
                )
            }
            SetUpdateTypeIcon(updateType = updateType)
        }
        Spacer(
            modifier = Modifier
                .height(dimensionResource(id = R.dimen.global_spacing_12))
        )
    }
}

/**
 * Draws the same update drawable for every child and varies only its tint and border colour by
 * update type.
 */
@Composable
private fun SetUpdateTypeIcon(updateType: UpdatedType) {

    // This when is used as an expression, so it must cover all cases. A new UpdatedType constant
    // will not compile until it gets its own colour here.
    val color = when (updateType) {
        UpdatedType.ADDED -> AkDarkGreen
        UpdatedType.MODIFIED -> AkBrightYellow
        UpdatedType.DELETED -> AkErrorRed
    }

    // The box uses the same size dimension as the title card, so icon and card line up in height.
    // wrapContentSize centres the 24dp drawable inside the bordered square.
    Box(
        modifier = Modifier
            .size(
                dimensionResource(id = R.dimen.map_button_xs)
            )
            .border(
                border = BorderStroke(1.dp, color),
                shape = RoundedCornerShape(dimensionResource(id = R.dimen.half_margin))
            ).wrapContentSize(Alignment.Center)
    ) {
        Icon(
            painter = painterResource(id = R.drawable.ic_update_white_24dp),
            contentDescription = stringResource(id = R.string.downloads_update_available_title_image_content_description),
            tint = color
        )
    }
}

/**
 * Down arrow when expanded, right arrow when collapsed. It only shows the state and does not react
 * to taps.
 */
@Composable
private fun SubjectExpandCollapseIcon(isExpanded: Boolean) {
    Icon(
        painter = painterResource(id = if (isExpanded) R.drawable.ic_arrow_down_blue else R.drawable.ic_arrow_right_blue),
        contentDescription = stringResource(id = R.string.downloads_update_available_title_image_content_description),
        tint = AkPrimaryColor
    )
}

/**
 * Square card for a short label such as a level or a number. size() with one dimension fixes width
 * and height alike, so a longer heading is cut with an ellipsis rather than widening the card.
 */
@Composable
private fun SubjectTitleCardComponent(text: String) {

    // Copies the theme's medium shape with all four corners set to 8dp. This gives a fixed
    // rounding whatever the theme defines.
    val shape = MaterialTheme.shapes.medium.copy(
        CornerSize(8f.dp),
        CornerSize(8f.dp),
        CornerSize(8f.dp),
        CornerSize(8f.dp)
    )
    val cardColors = CardDefaults.cardColors(AkWhite)
    // A 1dp elevation gives the white card a light shadow against a white background.
    val cardElevation = CardDefaults.cardElevation(
        defaultElevation = 1.dp
    )

    Card(
        modifier = Modifier
            .size(
                dimensionResource(id = R.dimen.map_button_xs),
            ),
        shape = shape,
        colors = cardColors,
        elevation = cardElevation,
    ) {
        Text(
            modifier = Modifier
                .padding(dimensionResource(id = R.dimen.half_margin)).fillMaxWidth(),
            text = text,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = FontStyleDefault.copy(
                color = AkDarkBlue
            )
        )
    }
}

/**
 * Header of the popup: the update icon followed by the title in the large font, both in dark blue.
 */
@Composable
private fun PopupTitleComponent(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(id = R.drawable.ic_update_white_24dp),
            contentDescription = stringResource(id = R.string.downloads_update_available_title_image_content_description),
            tint = AkDarkBlue
        )
        Spacer(modifier = Modifier.width(dimensionResource(id = R.dimen.default_margin)))
        Text(
            text = stringResource(id = R.string.downloads_update_available_title),
            style = FontStyleLarge.copy(
                color = AkDarkBlue
            )
        )
    }
}

/**
 * Shows the first dummy subject collapsed, so its single child is hidden.
 */
@Preview(showBackground = true)
@Composable
private fun PreviewListItemComponent() {

    val dummyData = getDummyListData()[0]

    ListItemComponent(
        expanded = false,
        heading = dummyData.heading,
        subHeading = dummyData.subHeading,
        childData = dummyData.childData
    )
}

@Preview(showBackground = true)
@Composable
private fun PreviewListItemComponentExpanded() {

    // Index 3 is the only dummy subject with three children, covering ADDED, MODIFIED and DELETED
    // plus the overlong sub heading. It checks the colours and the ellipsis together.
    val dummyData = getDummyListData()[3]

    ListItemComponent(
        expanded = true,
        heading = dummyData.heading,
        subHeading = dummyData.subHeading,
        childData = dummyData.childData
    )
}

@Preview(showBackground = true)
@Composable
private fun PreviewPopupTitleComponent() {
    PopupTitleComponent()
}

@Preview(showBackground = true, name = "Available Updates Screen Mobile Preview", device = Devices.PIXEL_7)
@Preview(showBackground = true, name = "Available Updates Screen Tablet Preview", device = Devices.PIXEL_C)
@Preview(showBackground = true, name = "Available Updates Screen Tablet Medium Preview", device = Devices.PIXEL_TABLET)
@Composable
private fun PreviewUpdateAvailablePopup() {
    // selectedId 101L matches only the second dummy item, so these previews show that row expanded
    // with its MODIFIED child and all others collapsed.
    AvailableUpdatesComponent(list = getDummyListData(), selectedId = 101L)
}

/**
 * Sample data for the previews: five subjects with distinct subjectIds 100 to 104, some sharing
 * headings. The previews pick entries by position, so reordering or removing entries changes what
 * they show.
 */
fun getDummyListData() = listOf<DownloadsData>(
    DownloadsData(
        heading = "A1",
        subHeading = "English A1",
        childData = listOf(
            DownloadsChildData(
                heading = "52",
                subHeading = "il primo giorno di scuola",
                updateType = UpdatedType.ADDED
            )
        ),
        subjectId = 100
    ),
    DownloadsData(
        heading = "A2.2",
        subHeading = "English A2.2",
        childData = listOf(
            DownloadsChildData(
                heading = "52",
                subHeading = "il primo giorno di scuola",
                updateType = UpdatedType.MODIFIED
            )
        ),
        subjectId = 101
    ),
    DownloadsData(
        heading = "A1",
        subHeading = "English A1",
        childData = listOf(
            DownloadsChildData(
                heading = "52",
                subHeading = "il primo giorno di scuola",
                updateType = UpdatedType.DELETED
            )
        ),
        subjectId = 102
    ),
    DownloadsData(
        heading = "A2",
        subHeading = "English A2",
        childData = listOf(
            DownloadsChildData(
                heading = "52",
                subHeading = "il primo giorno di scuola il primo giorno di scuola il primo giorno di scuola il primo giorno di scuola",
                updateType = UpdatedType.ADDED
            ),
            DownloadsChildData(
                heading = "52",
                subHeading = "il primo giorno di scuola",
                updateType = UpdatedType.MODIFIED
            ),
            DownloadsChildData(
                heading = "52",
                subHeading = "il primo giorno di scuola",
                updateType = UpdatedType.DELETED
            )
        ),
        subjectId = 103
    ),
    DownloadsData(
        heading = "A2",
        subHeading = "English A2",
        childData = listOf(
            DownloadsChildData(
                heading = "52",
                subHeading = "il primo giorno di scuola",
                updateType = UpdatedType.ADDED
            )
        ),
        subjectId = 104
    )
)
