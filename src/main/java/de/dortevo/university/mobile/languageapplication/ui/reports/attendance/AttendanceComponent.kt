/*
 * Builds a Compose attendance grid: a title above a weighted, scrolling white list whose single
 * item holds a header row of dates and, for each student, a thin divider row and a row of name,
 * separator and one cell per date. A cell is a green circle when the student's list contains that
 * date and an empty box of the same size otherwise. Date labels, cells, the corner spacer and the
 * name slot all take their size and padding from the same dimension resources, and divider lengths
 * are summed from them, so columns line up only while these agree. The lower part builds sample
 * data used as the default argument and by the previews.
 */
package de.dortevo.university.mobile.languageapplication.ui.reports.attendance

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.compose.theme.AkLightGray
import de.dortevo.university.mobile.languageapplication.compose.theme.AkProgressDarkGreen
import de.dortevo.university.mobile.languageapplication.compose.theme.AkWhite
import de.dortevo.university.mobile.languageapplication.compose.theme.FontStyleDefault
import de.dortevo.university.mobile.languageapplication.compose.theme.FontStyleUltraSmall

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * With no argument the sample data is shown; passing null leaves only the title and an empty white
 * list, because the grid is built inside the null check.
 */
@Composable
fun AttendanceComponent(data: AttendanceData? = getAttendanceDummyData()) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(id = R.string.report_attendance_title),
            modifier = Modifier.padding(16.dp),
            style = FontStyleDefault
        )
        // weight(1f) gives the list whatever height the title leaves in the Column, so it scrolls
        // inside that space.
        LazyColumn(
            Modifier
                .background(AkWhite)
                .weight(1f)
        ) {
            // All rows sit in one item, so every student row is composed at once rather than
            // lazily per row.
            item {
                // Grid: a header row of dates, then per student a divider row and a row of attendance points
                if (data != null) {
                    Column {
                        // The corner spacer has the same width as the name slot plus its
                        // separator, which shifts the date labels over the cell columns.
                        Row {
                            TopCornerComponent()
                            data.dates.forEach { date ->
                                DateComponent(date.toString())
                            }
                        }
                        data.attendance.forEach { student ->
                            Row {
                                TopCornerComponent()
                                // The segments are as wide as one cell, but the last is only start
                                // plus end padding wide: with 4dp paddings and a 16dp point, each
                                // segment is 24dp and the last is 8dp.
                                data.dates.forEachIndexed { index, _ ->
                                    if (index == data.dates.lastIndex) {
                                        VerticalDivider(verticalDividerLengthLastDate())
                                    } else {
                                        VerticalDivider()
                                    }
                                }
                            }
                            Row {
                                StudentNameComponent(student.studentName)
                                // This separator is one divider thickness wide and as tall as a
                                // cell, which is why the name slot subtracts that thickness from
                                // its width.
                                HorizontalDivider()
                                data.dates.forEach { date ->
                                    if (student.attendance.contains(date)) {
                                        PresentComponent()
                                    } else {
                                        NotPresentComponent()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }
}

/**
 * Draws a bar divider-thickness tall and length wide.
 */
@Composable
private fun VerticalDivider(length: Dp = dividerLengthVertical()) {
    Box(
        modifier = Modifier
            .height(dimensionResource(id = R.dimen.attendance_divider_thickness))
            .width(length)
            .background(AkLightGray),
    )
}

/**
 * Draws a bar divider-thickness wide and length tall.
 */
@Composable
private fun HorizontalDivider(length: Dp = dividerLengthHorizontal()) {
    Box(
        modifier = Modifier
            .height(length)
            .width(dimensionResource(id = R.dimen.attendance_divider_thickness))
            .background(AkLightGray)
    )
}

/**
 * Width of one cell column: start and end padding plus the point size.
 */
@Composable
private fun dividerLengthVertical(): Dp {
    return dimensionResource(id = R.dimen.attendance_point_padding_start) +
            dimensionResource(id = R.dimen.attendance_point_padding_end) +
            dimensionResource(id = R.dimen.attendance_point_size)
}

/**
 * Height of one cell row: top and bottom padding plus the point size, matching the name and cell
 * heights.
 */
@Composable
private fun dividerLengthHorizontal(): Dp {
    return dimensionResource(id = R.dimen.attendance_point_padding_top) +
            dimensionResource(id = R.dimen.attendance_point_padding_bottom) +
            dimensionResource(id = R.dimen.attendance_point_size)
}

/**
 * Same as the column width without the point size, so the final divider segment stops short of a
 * full cell.
 */
@Composable
private fun verticalDividerLengthLastDate(): Dp {
    return dimensionResource(id = R.dimen.attendance_point_padding_start) +
            dimensionResource(id = R.dimen.attendance_point_padding_end)
}

@Composable
private fun DateComponent(date: String) {
    Text(
        text = date,
        modifier = Modifier
            .padding(
                start = dimensionResource(id = R.dimen.attendance_point_padding_start),
                top = dimensionResource(id = R.dimen.attendance_point_padding_top),
                end = dimensionResource(id = R.dimen.attendance_point_padding_end),
                bottom = dimensionResource(id = R.dimen.attendance_point_padding_bottom)
            )
            .size(dimensionResource(id = R.dimen.attendance_point_size)),
        textAlign = TextAlign.Center,
        style = FontStyleUltraSmall
    )
}

/**
 * No height is set, so the spacer is only its top and bottom padding tall; the row's height comes
 * from its neighbours.
 */
@Composable
private fun TopCornerComponent() {
    // Padding is applied outside this width, so the total is right_component_length plus start and
    // end padding, the same as the name plus its divider.
    val width = dimensionResource(id = R.dimen.attendance_right_component_length)
    Box(
        modifier = Modifier
            .padding(
                start = dimensionResource(id = R.dimen.attendance_point_padding_start),
                top = dimensionResource(id = R.dimen.attendance_point_padding_top),
                end = dimensionResource(id = R.dimen.attendance_point_padding_end),
                bottom = dimensionResource(id = R.dimen.attendance_point_padding_bottom)
            )
            .width(width)
    )
}

@Composable
private fun StudentNameComponent(name: String) {
    // Subtracting the thickness keeps name plus separator equal to the corner width: with a 100dp
    // length and a 1dp thickness the text is 99dp wide, and the separator adds 1dp back.
    val width = dimensionResource(id = R.dimen.attendance_right_component_length) -
            dimensionResource(id = R.dimen.attendance_divider_thickness)
    // Right alignment keeps names against the separator; with one line and a fixed height, names
    // wider than the slot do not wrap.
    Text(
        text = name,
        modifier = Modifier
            .padding(
                start = dimensionResource(id = R.dimen.attendance_point_padding_start),
                top = dimensionResource(id = R.dimen.attendance_point_padding_top),
                end = dimensionResource(id = R.dimen.attendance_point_padding_end),
                bottom = dimensionResource(id = R.dimen.attendance_point_padding_bottom)
            )
            .width(width)
            .height(dimensionResource(id = R.dimen.attendance_point_size)),
        textAlign = TextAlign.Right,
        maxLines = 1,
        style = FontStyleUltraSmall
    )
}

/**
 * Keeps the same padded, point-sized footprint as the present cell, with no background, so absent
 * days hold their column.
 */
@Composable
private fun NotPresentComponent() {
    Box(
        modifier = Modifier
            .padding(
                start = dimensionResource(id = R.dimen.attendance_point_padding_start),
                top = dimensionResource(id = R.dimen.attendance_point_padding_top),
                end = dimensionResource(id = R.dimen.attendance_point_padding_end),
                bottom = dimensionResource(id = R.dimen.attendance_point_padding_bottom)
            )
            .size(dimensionResource(id = R.dimen.attendance_point_size))
    )
}

/**
 * The background is drawn with CircleShape inside the padding, giving a filled dot of the point
 * size.
 */
@Composable
fun PresentComponent() {
    Box(
        modifier = Modifier
            .padding(
                start = dimensionResource(id = R.dimen.attendance_point_padding_start),
                top = dimensionResource(id = R.dimen.attendance_point_padding_top),
                end = dimensionResource(id = R.dimen.attendance_point_padding_end),
                bottom = dimensionResource(id = R.dimen.attendance_point_padding_bottom)
            )
            .size(dimensionResource(id = R.dimen.attendance_point_size))
            .background(
                color = AkProgressDarkGreen,
                shape = CircleShape
            )
    )
}

/**
 *
 * DUMMY SCREEN DATA STARTS HERE *************************************************************************************
 *
 */
fun getCurrentMonthDates(): List<Int> {
    // Returns the day numbers of the month containing today, so sample data changes with the
    // device clock.
    val dates = mutableListOf<Int>()
    val currentDate = LocalDate.now()
    var startDate = currentDate.withDayOfMonth(1)
    val endDate = currentDate.withDayOfMonth(currentDate.lengthOfMonth())

    val formatter = DateTimeFormatter.ofPattern("d")

    // Comparing against the day after the end makes the last day of the month inclusive.
    while (startDate.isBefore(endDate.plusDays(1))) {
        // Pattern "d" prints the day without a leading zero, so toInt gives the day of month, for
        // example 1 through 28 in February of a non-leap year.
        dates.add(startDate.format(formatter).toInt())
        startDate = startDate.plusDays(1)
    }

    return dates
}

fun studentPresentDates(): List<Int> {
    // Each call builds a new list, so no two students share one list instance.
    val presentDates = mutableListOf<Int>()
    // The days are not sorted; lookup uses contains, so order is irrelevant, and a day such as 30
    // never matches in a shorter month.
    presentDates.addAll(listOf(1, 4, 6, 8, 10, 13, 20, 12, 23, 26, 30, 15))
    return presentDates
}

fun studentPresentDates2(): List<Int> {
    val presentDates = mutableListOf<Int>()
    // These days do not overlap the other sample list, so alternating students fill complementary
    // columns.
    presentDates.addAll(listOf(2, 3, 5, 7, 14, 16, 9, 11, 17, 21, 22, 24, 25))
    return presentDates
}

@Preview(name = "PreviewAttendanceComponent", showBackground = true)
@Composable
private fun PreviewAttendanceComponent() {
    // Renders the full grid with the default sample data.
    AttendanceComponent()
}

@Preview(name = "PresentComponentPreview", showBackground = true)
@Composable
private fun PresentComponentPreview() {
    // Renders a single present cell on its own.
    PresentComponent()
}

fun getAttendanceDummyData(): AttendanceData {
    // Students alternate between the two sample lists; names repeat, which is fine because rows
    // are emitted with forEach and carry no keys.
    return AttendanceData(
        dates = getCurrentMonthDates(),
        attendance = listOf(
            StudentAttendance("sample long name 123", studentPresentDates()),
            StudentAttendance("Elias", studentPresentDates2()),
            StudentAttendance("Fadi", studentPresentDates()),
            StudentAttendance("Jad", studentPresentDates2()),
            StudentAttendance("Amira", studentPresentDates()),
            StudentAttendance("Elias", studentPresentDates2()),
            StudentAttendance("Fadi", studentPresentDates()),
            StudentAttendance("Jad", studentPresentDates2()),
            StudentAttendance("Amira", studentPresentDates()),
            StudentAttendance("Elias", studentPresentDates2()),
            StudentAttendance("Fadi", studentPresentDates()),
            StudentAttendance("Jad", studentPresentDates2()),
            StudentAttendance("Amira", studentPresentDates()),
            StudentAttendance("Elias", studentPresentDates2()),
            StudentAttendance("Fadi", studentPresentDates()),
            StudentAttendance("Jad", studentPresentDates2()),
            StudentAttendance("Amira", studentPresentDates()),
            StudentAttendance("Elias", studentPresentDates2()),
            StudentAttendance("Fadi", studentPresentDates()),
            StudentAttendance("Amira", studentPresentDates()),
            StudentAttendance("Elias", studentPresentDates2()),
            StudentAttendance("Fadi", studentPresentDates()),
            StudentAttendance("Jad", studentPresentDates2()),
            StudentAttendance("Amira", studentPresentDates()),
            StudentAttendance("Elias", studentPresentDates2()),
            StudentAttendance("Fadi", studentPresentDates()),
            StudentAttendance("Jad", studentPresentDates2()),
            StudentAttendance("Amira", studentPresentDates()),
            StudentAttendance("Elias", studentPresentDates2()),
            StudentAttendance("Fadi", studentPresentDates()),
            StudentAttendance("Jad", studentPresentDates2())
        )
    )
}

/**
 * DUMMY DATA ENDS HERE ********************************************************************************
 */
