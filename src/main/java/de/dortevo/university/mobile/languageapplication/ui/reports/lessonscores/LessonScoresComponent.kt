/*
 * Draws a lesson score report as a grid. It has a title and, under it, one scrollable chart: a
 * header row of student names, then one row per lesson with the lesson name followed by its
 * per-student values. LessonScoresComponent places the title above a LazyColumn holding a single
 * LessonScoresComponentItem. That item builds the rows from LessonChartData, using
 * LessonNameComponent for each left cell and ProgressBoxComponent for every other cell. Cell sizes
 * come from dimension resources, and score cells share a fixed total width among all students.
 * Dummy data feeds the default parameter and the preview.
 */
package de.dortevo.university.mobile.languageapplication.ui.reports.lessonscores

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.sp
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.compose.theme.akLightGray
import de.dortevo.university.mobile.languageapplication.compose.theme.akLightenBlueColorTransparent
import de.dortevo.university.mobile.languageapplication.compose.theme.akWhite
import de.dortevo.university.mobile.languageapplication.compose.theme.fontStyleDefault
import de.dortevo.university.mobile.languageapplication.compose.theme.fontStyleUltraSmall

/**
 * Tint for odd-indexed lesson rows (second, fourth and so on). It alternates with akWhite so
 * adjacent rows can be told apart.
 */
val alternativeRowBgColor = akLightenBlueColorTransparent

@Composable
fun LessonScoresComponent(
    data: LessonChartData = dummyLessonChartData()
) {
    Column {
        Text(
            text = stringResource(R.string.report_lesson_scores_in_percentage),
            modifier = Modifier
                .padding(dimensionResource(R.dimen.title_component_padding)),
            style = fontStyleDefault
        )
        // weight(1f) lets the list take the height left under the title. The whole chart is one
        // item, so it scrolls vertically as a block rather than row by row.
        LazyColumn(
            modifier = Modifier
                .background(akWhite)
                .weight(1f)
        ) {
            item {
                LessonScoresComponentItem(data)
            }
        }
    }
}

@Composable
private fun ProgressBoxComponent(
    text: String,
    style: TextStyle? = null,
    isTopRow: Boolean = false,
    positionCount: Int,
    isLastBox: Boolean = false,
    isBold: Boolean = false,
    bgColor: Color = akWhite
) {
    // Score cells split 35 box lengths among all students. With 37 students, each cell is 35/37 of
    // box_component_length wide, so header and score cells have equal widths and the nth value
    // sits under the nth name. The last-box case takes the full 35 lengths instead.
    val boxWidth = if (isLastBox)
        dimensionResource(R.dimen.box_component_length) * 35
    else
        dimensionResource(R.dimen.box_component_length) * 35 / positionCount
    val boxHeight = if (isTopRow)
        dimensionResource(R.dimen.box_component_height_large)
    else
        dimensionResource(R.dimen.box_component_height)

    val thickness = dimensionResource(R.dimen.box_component_thickness)
    // The gray background is drawn before the side padding, so it shows only in the thickness-wide
    // strips at start and end, forming column dividers. bgColor fills the rest, and top and bottom
    // get no strip.
    Box(
        modifier = Modifier
            .background(
                color = akLightGray
            )
            .width(boxWidth)
            .height(boxHeight)
            .padding(
                start = thickness,
                end = thickness
            )
            .background(bgColor),
        contentAlignment = Alignment.Center
    ) {
        // Header cells let the text fill the box so long names can wrap. The fallback style uses
        // 6sp text, bold only when isBold, with automatic hyphenation.
        Text(
            text = text,
            modifier = if (isTopRow)
                Modifier.fillMaxSize()
            else
                Modifier.align(Alignment.Center),
            textAlign = TextAlign.Center,
            style = style ?: fontStyleUltraSmall.copy(
                fontSize = 6.sp,
                fontWeight = if (isBold) FontWeight.Bold else FontWeight.Normal,
                hyphens = Hyphens.Auto
            )
        )
    }
}

@Composable
private fun LessonNameComponent(
    text: String,
    style: TextStyle? = null,
    isTopRow: Boolean = false,
    bgColor: Color = akWhite
) {
    val thickness = dimensionResource(R.dimen.box_component_thickness)
    // Uses the same gray-then-padding layering as the score cells, but on all four sides, so the
    // lesson name cell gets a full border. The second padding keeps the text off that border.
    Box(
        modifier = Modifier
            .width(dimensionResource(R.dimen.lesson_scores_right_component_length))
            .height(
                if (isTopRow)
                    dimensionResource(R.dimen.box_component_height_large)
                else
                    dimensionResource(R.dimen.box_component_height)
            )
            .background(akLightGray)
            .padding(
                start = thickness,
                top = thickness,
                end = thickness,
                bottom = thickness
            )
            .background(bgColor)
            .padding(
                start = dimensionResource(R.dimen.lesson_name_start_padding),
                end = dimensionResource(R.dimen.lesson_name_end_padding)
            )
    ) {
        // Names are right-aligned toward the score cells and cut at two lines, since the cell
        // height is fixed.
        Text(
            text = text,
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth(),
            textAlign = TextAlign.Right,
            maxLines = 2,
            style = style ?: fontStyleUltraSmall.copy(
                fontSize = 6.sp,
                fontWeight = FontWeight.Bold
            )
        )
    }
}

/**
 * The chart itself: a header row with the student names, then one row per lesson with each
 * student's score in percent, in the order of the names. Every second lesson row is tinted.
 */
@Composable
fun LessonScoresComponentItem(data: LessonChartData) {
    // The column count comes from the student list, not from each lesson's value list, so every
    // score cell keeps the header's width. With no students, no score cells are drawn at all.
    val positionCount = data.students.size
    Column {
        Row {
            // The empty corner cell keeps the student names aligned over the score columns.
            LessonNameComponent(text = "", isTopRow = true)
            data.students.forEach { name ->
                ProgressBoxComponent(text = name, isTopRow = true, positionCount = positionCount, isBold = true)
            }
        }
        data.lessonProgressList.forEachIndexed { index, lesson ->
            val bgColor = if (index % 2 == 1) alternativeRowBgColor else akWhite
            Row {
                LessonNameComponent(text = lesson.lessonName, bgColor = bgColor)
                lesson.progressForEachStudent.forEach { progress ->
                    ProgressBoxComponent(text = progress.toString(), positionCount = positionCount, bgColor = bgColor)
                }
            }
        }
    }
}

@Preview(showSystemUi = true)
@Composable
private fun PreviewLessonScoresComponent() {
    // Renders with the default dummy data.
    LessonScoresComponent()
}

/**
 * Each call builds a new list of 12 values, so lessons using it do not share one list instance.
 */
fun studentDummyProgress() = ArrayList<Int>().apply {
    addAll(listOf(100, 0, 30, 0, 80, 70, 60, 50, 0, 30, 20, 10))
}

fun studentDummyProgress2() = ArrayList<Int>().apply {
    addAll(listOf(0, 10, 10, 50, 10, 0, 60, 0, 30, 40, 23, 23))
}

/**
 * Sample data with 37 students and 5 lessons whose value lists hold 12 entries each, so preview
 * rows are shorter than the header. The long first student name and first lesson name show the
 * header wrapping and the two-line cut.
 */
fun dummyLessonChartData() = LessonChartData(
    students = listOf(
        "Student 1 Student 1",
        "Student 2",
        "Student 3",
        "Student 4",
        "Student 5",
        "Student 6",
        "Student 7",
        "Student 8",
        "Student 9",
        "Student 10",

        "Student 11",
        "Student 12",
        "Student 13",
        "Student 14",
        "Student 15",
        "Student 16",
        "Student 17",
        "Student 18",
        "Student 19",
        "Student 20",

        "Student 21",
        "Student 22",
        "Student 23",
        "Student 24",
        "Student 25",
        "Student 26",
        "Student 27",
        "Student 28",
        "Student 29",
        "Student 30",

        "Student 31",
        "Student 32",
        "Student 33",
        "Student 34",
        "Student 35",
        "Student 36",
        "Student 37"
    ),
    lessonProgressList = listOf(
        LessonProgressData("potato potato potato potato potato", studentDummyProgress()),
        LessonProgressData("are, is", studentDummyProgress2()),
        LessonProgressData("apple, banana", studentDummyProgress()),
        LessonProgressData("drink, water", studentDummyProgress2()),
        LessonProgressData("milk coffee", studentDummyProgress()),
    )

)
