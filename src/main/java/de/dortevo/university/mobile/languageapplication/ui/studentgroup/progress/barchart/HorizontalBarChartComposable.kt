/*
 * Draws a horizontal bar chart of students against float values, with a fixed-width column of
 * names on the left and clickable bars scaled to the largest value. The public composable sorts
 * the input in descending order. It then passes that one sorted list to both the name column and
 * the bar area, and both use the same top spacers, row heights and bottom padding, so each name
 * row lines up with its bar row. Two remembered Dp states hold the measured height and width of
 * the bar column. A layout callback writes them, and the vertical axis line, end lines, bar widths
 * and axis labels all read them on the next recomposition. Two previews render sample data, one
 * with the default options and one with only values shown.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup.progress.barchart

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.compose.theme.akBrightBlue
import de.dortevo.university.mobile.languageapplication.compose.theme.akDividerColor
import de.dortevo.university.mobile.languageapplication.compose.theme.akFontFaded
import de.dortevo.university.mobile.languageapplication.compose.theme.akLightGray
import de.dortevo.university.mobile.languageapplication.compose.theme.akPrimaryColor
import de.dortevo.university.mobile.languageapplication.compose.theme.fontStyleSmallest
import de.dortevo.university.mobile.languageapplication.compose.theme.fontStyleUltraSmall
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.Student
import java.util.Date

/**
 * Each bar width is the item's value divided by the largest value, times the measured width, so
 * the largest bar always fills that width. The caller's modifier goes only to the bar area Box,
 * not to the whole Row, so the name column keeps its fixed width.
 */
@Composable
fun HorizontalBarChartComposable(
    modifier: Modifier = Modifier,
    list: List<Pair<Student, Float>>,
    showAvatar: Boolean = true,
    showBarEndLines: Boolean = true,
    showAxisLabels: Boolean = true,
    showValueInBar: Boolean = true,
    onStudentClicked: (Student) -> Unit,
) {
    // Sort the array to provide the bars in descending order
    val newArray = list.sortedByDescending { it.second }
    // An empty list draws only a spacer of the chart height, so the caller's layout still reserves
    // vertical space for the chart.
    if (newArray.isNotEmpty()) {
        val defaultHeight = dimensionResource(id = R.dimen.barchart_default_height)
        val defaultWidth = dimensionResource(id = R.dimen.barchart_default_width)
        // Both states start at resource defaults so the first frame has a size; the layout
        // callback below replaces them once the bar column is measured. remember has no key, so a
        // new list keeps the last measured size.
        val height = remember { mutableStateOf(defaultHeight) }
        val width = remember { mutableStateOf(defaultWidth) }
        // localDensity converts measured pixel sizes to Dp in the layout callback. The scale below
        // falls back to Float.MIN_VALUE when the largest value is 0, which avoids dividing by
        // zero: with non-negative values every value is then 0, and 0 divided by that tiny number
        // gives 0, so all bars get zero width.
        val localDensity = LocalDensity.current
        // Find the maximum value for scaling
        val scale = newArray.maxOfOrNull { it.second }?.takeIf { it != 0f } ?: Float.MIN_VALUE
        // endLineWidth is subtracted from the measured width before scaling, so the longest bar
        // stops short of the right edge and the avatar or value label drawn past its end still has
        // room.
        val endLineWidth = dimensionResource(id = R.dimen.barchart_padding_line_end)
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // NameComponent receives the sorted list, not the raw input, so its rows follow the
            // same descending order as the bars.
            NameComponent(newArray, showAvatar)
            // The vertical axis reads the height state, so after measurement it spans the whole
            // bar column.
            LineComponent(height)
            Box(
                modifier = modifier
                    .fillMaxWidth()
                    .wrapContentHeight(align = Alignment.Top),
                contentAlignment = Alignment.TopStart
            ) {
                // Each end line is a thin vertical rule at the x where that item's bar ends, drawn
                // first in the Box so the bars paint over it. Its top padding equals the 16
                // spacing spacer in the column below, so the lines start at the same y as the bar
                // column. Example: values 10 and 40 with a measured width of 200dp give lines at
                // 50dp and 200dp.
                if (showBarEndLines) {
                    newArray.forEach { item ->
                        // Calculate the position of the end line
                        val endLinePosition = (item.second.dp / scale.dp) * width.value
                        Box(
                            modifier = Modifier
                                .padding(
                                    start = endLinePosition,
                                    top = dimensionResource(R.dimen.global_spacing_16)
                                )
                                .width(dimensionResource(id = R.dimen.barchart_line_thickness))
                                .height(height.value)
                                .background(akDividerColor)
                        )
                    }
                }
                // This column is used to get the available height and width of the screen
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // This spacer matches the end lines' top padding and the first spacer in
                    // NameComponent, keeping all three parts vertically aligned.
                    Spacer(modifier = Modifier.height(dimensionResource(id = R.dimen.global_spacing_16)))
                    // Only this inner column is measured. Its height becomes the axis and end-line
                    // height, and its width minus endLineWidth becomes the scaling width. Writing
                    // the states triggers a recomposition with the real sizes. Writing an equal
                    // value does not, because mutableStateOf compares by equality, so the cycle
                    // settles once the sizes stop changing.
                    Column(
                        modifier = Modifier
                            .onGloballyPositioned { coordinates ->
                                // Set column height using the LayoutCoordinates
                                val columnHeight = with(localDensity) { coordinates.size.height.toDp() }
                                // Set column width using the LayoutCoordinates
                                val rowWidth = with(localDensity) { coordinates.size.width.toDp() }
                                height.value = columnHeight
                                // If the column is no wider than endLineWidth, width keeps its
                                // previous value (at first the resource default), so this
                                // subtraction never drives the scaling width to zero or below.
                                if ((rowWidth - endLineWidth) > 0.dp) {
                                    width.value = rowWidth - endLineWidth
                                }
                            }
                    ) {
                        // This top padding matches the second spacer in NameComponent, so the
                        // first bar and the first name share a y position.
                        Spacer(modifier = Modifier.height(dimensionResource(id = R.dimen.barchart_bar_top_and_bottom_padding)))
                        newArray.forEach { item ->
                            // Set the width of each bar
                            val barWidth = (item.second.dp / scale.dp) * width.value
                            // Each row takes the full width, with the same height and bottom
                            // padding as the name rows so the rows stay aligned. The row height is
                            // smaller when avatars are hidden.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(bottom = dimensionResource(R.dimen.default_margin))
                                    .height(if (showAvatar) dimensionResource(id = R.dimen.barchart_bar_height) else dimensionResource(id = R.dimen.barchart_bar_height_without_avatar)),
                                contentAlignment = Alignment.CenterStart
                            ) {
                                // Only the bar itself is clickable; taps on the avatar, the value
                                // label or the empty space after the bar do not call
                                // onStudentClicked.
                                Box(
                                    modifier = Modifier
                                        .width(barWidth)
                                        .height(if (showAvatar) dimensionResource(id = R.dimen.barchart_bar_height) else dimensionResource(id = R.dimen.barchart_bar_height_without_avatar))
                                        .background(akPrimaryColor)
                                        .clickable { onStudentClicked(item.first) })
                                // The avatar starts half a margin past the bar end. While avatars
                                // are shown, the value label is skipped even if showValueInBar is
                                // true.
                                if (showAvatar) {
                                    UserAvatarComposable(
                                        avatar = item.first.avatar,
                                        startPadding = barWidth + dimensionResource(id = R.dimen.half_margin),
                                        color = Color(item.first.color)
                                    )
                                } else if (showValueInBar) {
                                    // The value is truncated by toInt, so 37.9 shows as 37. It is
                                    // placed half a margin past the bar end, the same offset the
                                    // avatar uses.
                                    Text(
                                        text = "${item.second.toInt()}",
                                        modifier = Modifier.padding(
                                            start = barWidth + dimensionResource(id = R.dimen.half_margin)
                                        ),
                                        color = akFontFaded,
                                        style = fontStyleUltraSmall
                                    )
                                }
                            }
                        }
                        // This bottom padding mirrors the top one and lies inside the measured
                        // column, so the measured height, and with it the axis line, extends below
                        // the last bar.
                        Spacer(modifier = Modifier.height(dimensionResource(id = R.dimen.barchart_bar_top_and_bottom_padding)))
                    }
                    // This is the axis row under the bars: a full-width line with labels stacked
                    // at TopStart, each shifted right only by its own start padding.
                    Box(
                        modifier = Modifier,
                        contentAlignment = Alignment.TopStart
                    ) {
                        HorizontalLineComponent()
                        // The 0 label sits at the left edge, where every bar starts.
                        if (showAxisLabels) {
                            Text(
                                modifier = Modifier.padding(
                                    start = 0.dp,
                                    top = dimensionResource(id = R.dimen.default_margin)
                                ),
                                text = "0",
                                style = fontStyleUltraSmall
                            )
                            // Each label sits at its bar end, moved left by half a margin. If a
                            // bar is shorter than half a margin, the result would be negative, and
                            // Compose rejects negative padding, so it is clamped to 0. Example: a
                            // 50dp bar puts its label at 50dp minus half a margin. Equal values
                            // put their labels at the same spot, one drawn over the other.
                            newArray.forEach { item ->
                                // Set the width of each bar
                                val barWidth = ((item.second.dp / scale.dp) * width.value)
                                val horizontalLinePosition =
                                    if (barWidth - dimensionResource(id = R.dimen.half_margin) > 0.dp) {
                                        barWidth - dimensionResource(id = R.dimen.half_margin)
                                    } else {
                                        0.dp
                                    }
                                Text(
                                    modifier = Modifier.padding(
                                        start = horizontalLinePosition,
                                        top = dimensionResource(id = R.dimen.default_margin)
                                    ),
                                    text = "${item.second.toInt()}",
                                    style = fontStyleUltraSmall
                                )
                            }
                        }
                    }
                }
            }
        }
    } else {
        Spacer(modifier = Modifier.height(dimensionResource(id = R.dimen.barchart_height)))
    }
}

/**
 * Draws a circular avatar with a light gray ring over the student's colour, offset right by
 * startPadding. It uses the given bitmap when there is one and otherwise the dolphin drawable,
 * with the same content description in both cases.
 */
@Composable
private fun UserAvatarComposable(
    modifier: Modifier = Modifier,
    avatar: Bitmap?,
    startPadding: Dp,
    color: Color
) {
    Box(
        modifier = modifier
            .padding(start = startPadding)
            .size(dimensionResource(id = R.dimen.ak_icon_24))
            .border(
                width = dimensionResource(id = R.dimen.barchart_avatar_padding),
                color = akLightGray,
                shape = RoundedCornerShape(dimensionResource(id = R.dimen.ak_icon_24))
            )
            .clip(CircleShape)
            .background(color = color),
        contentAlignment = Alignment.TopStart
    ) {
        if (avatar != null) {
            Image(
                modifier = Modifier
                    .padding(all = dimensionResource(id = R.dimen.barchart_avatar_padding))
                    .size(dimensionResource(id = R.dimen.ak_icon_24))
                    .clip(CircleShape),
                bitmap = avatar.asImageBitmap(),
                contentDescription = stringResource(id = R.string.student_group_chart_dolphin_content_description)
            )
        } else {
            Image(
                modifier = Modifier
                    .padding(all = dimensionResource(id = R.dimen.barchart_avatar_padding))
                    .size(dimensionResource(id = R.dimen.ak_icon_24))
                    .clip(CircleShape),
                painter = painterResource(R.drawable.ic_dolphin_avatar_transparent),
                contentDescription = stringResource(id = R.string.student_group_chart_dolphin_content_description)
            )
        }
    }
}

/**
 * Draws the value axis as a full-width rule, using the same thickness and colour as the other
 * chart lines.
 */
@Composable
private fun HorizontalLineComponent() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(dimensionResource(R.dimen.barchart_line_thickness))
            .background(akDividerColor)
    )
}

/**
 * Draws the vertical axis line. Top padding comes before height in the modifier chain, so the line
 * starts below that padding and then spans the measured height, which it reads from the shared
 * state on each recomposition.
 */
@Composable
private fun LineComponent(height: MutableState<Dp>) {
    Box(
        modifier = Modifier
            .width(dimensionResource(id = R.dimen.barchart_line_thickness))
            .padding(top = dimensionResource(id = R.dimen.barchart_line_top_padding))
            .height(height.value)
            .background(akDividerColor)
    )
}

/**
 * Draws the fixed-width name column. Its two top spacers, per-row height and bottom padding copy
 * those of the bar column, so each name lines up with its bar. It shows the nickname when one is
 * set and otherwise falls back to the name.
 */
@Composable
private fun NameComponent(newArray: List<Pair<Student, Float>>, showAvatar: Boolean) {
    Box(
        modifier = Modifier
            .width(dimensionResource(id = R.dimen.barchart_name_width)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.height(dimensionResource(id = R.dimen.global_spacing_16)))
            Spacer(
                modifier = Modifier.height(
                    dimensionResource(
                        id = R.dimen.barchart_bar_top_and_bottom_padding
                    )
                )
            )
            newArray.forEach { item ->
                Box(
                    modifier = Modifier
                        .padding(
                            end = dimensionResource(id = R.dimen.default_margin),
                            bottom = dimensionResource(id = R.dimen.default_margin)
                        )
                        .height(if (showAvatar) dimensionResource(id = R.dimen.barchart_bar_height) else dimensionResource(id = R.dimen.barchart_bar_height_without_avatar)),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Text(
                        modifier = Modifier.padding(
                            start = dimensionResource(
                                id = R.dimen.default_margin
                            )
                        ),
                        text = item.first.nickName ?: item.first.name,
                        style = fontStyleSmallest
                    )
                }
            }
        }
    }
}

/**
 * Previews the default options: avatars, end lines and axis labels. The sample values are listed
 * in ascending order, 10 to 40, and the chart reverses them, so the 40 bar is on top and fills the
 * width.
 */
@Preview(showBackground = true)
@Composable
fun HorizontalBarChartComposablePreview() {
    val newArray = listOf(
        Pair(
            Student(
                "",
                "student1",
                Date(),
                akBrightBlue.toArgb(),
                null
            ), 10f
        ),
        Pair(Student("", "student2", Date(), akBrightBlue.toArgb(), null), 20f),
        Pair(Student("", "student3", Date(), akBrightBlue.toArgb(), null), 30f),
        Pair(Student("", "student5", Date(), akBrightBlue.toArgb(), null), 40f)
    )
    HorizontalBarChartComposable(
        list = newArray,
        onStudentClicked = {}
    )
}

/**
 * Previews the chart with avatars, end lines and axis labels turned off, so each bar shows only
 * its truncated value just past its end.
 */
@Preview(showBackground = true)
@Composable
fun HorizontalBarChartComposableValuesInBarPreview() {
    val newArray = listOf(
        Pair(
            Student(
                "",
                "student1",
                Date(),
                akBrightBlue.toArgb(),
                null
            ), 10f
        ),
        Pair(Student("", "student2", Date(), akBrightBlue.toArgb(), null), 20f),
        Pair(Student("", "student3", Date(), akBrightBlue.toArgb(), null), 30f),
        Pair(Student("", "student5", Date(), akBrightBlue.toArgb(), null), 40f)
    )
    HorizontalBarChartComposable(
        list = newArray,
        showAvatar = false,
        showBarEndLines = false,
        showAxisLabels = false,
        showValueInBar = true,
        onStudentClicked = {}
    )
}
