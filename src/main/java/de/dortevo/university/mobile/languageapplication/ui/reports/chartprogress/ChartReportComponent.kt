/*
 * Lays out a classroom report as one white column with side padding: an optional intro block, a
 * scores title, then a bordered card holding a horizontal bar chart of per-student values above a
 * faded italic note. ChartReportComponent is the public entry and calls the private
 * IntroComponent, which draws each label and value line through InfoComponent. No state is held;
 * every value arrives through parameters and string and dimension resources. The preview feeds the
 * report a fixed six-entry list.
 */
package de.dortevo.university.mobile.languageapplication.ui.reports.chartprogress

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.compose.theme.akDividerColor
import de.dortevo.university.mobile.languageapplication.compose.theme.akFontFaded
import de.dortevo.university.mobile.languageapplication.compose.theme.akPrimaryColor
import de.dortevo.university.mobile.languageapplication.compose.theme.akWhite
import de.dortevo.university.mobile.languageapplication.compose.theme.fontStyleDefault
import de.dortevo.university.mobile.languageapplication.compose.theme.fontStyleSmall
import de.dortevo.university.mobile.languageapplication.compose.theme.fontStyleSmallest
import de.dortevo.university.mobile.languageapplication.compose.theme.fontStyleXLarge
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.Student
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.progress.barchart.HorizontalBarChartComposable

import java.util.Date

/**
 * chart report scores by student and summation of all test scores
 */
@Composable
fun ChartReportComponent(
    className: String,
    language: String,
    timeSpan: String,
    chartDataList: List<Pair<Student, Float>>,
    showIntro: Boolean = true,
    numberOfStudents: Int
) {

    // Padding is applied only at start and end, so vertical gaps come from the Spacers placed
    // between blocks rather than from the column itself.
    Column(
        modifier = Modifier
            .background(akWhite)
            .padding(
                start = dimensionResource(id = R.dimen.global_spacing_32),
                end = dimensionResource(id = R.dimen.global_spacing_32),
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // When showIntro is false the intro is skipped and className, language, timeSpan and
        // numberOfStudents go unused; the count shown is the passed value, not chartDataList.size,
        // so the preview shows 20 while charting 6 bars.
        if (showIntro)
            IntroComponent(className, language, timeSpan, numberOfStudents)

        // The gaps before the title and the card are drawn whether or not the intro ran, so the
        // title keeps space from the top edge even without the intro.
        Spacer(Modifier.height(dimensionResource(id = R.dimen.global_spacing_16)))
        Text(
            text = stringResource(R.string.report_student_scores_title),
            style = fontStyleDefault
        )

        Spacer(Modifier.height(dimensionResource(id = R.dimen.global_spacing_16)))
        // The one-pixel divider-coloured border with 5dp rounded corners frames the chart and its
        // note together as one card.
        Box(
            modifier = Modifier.border(
                width = 1.dp,
                color = akDividerColor,
                shape = RoundedCornerShape(5.dp)
            ), contentAlignment = Alignment.TopStart
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The chart receives chartDataList unchanged and in list order, with three false
                // flags and an empty trailing lambda, so this screen adds no reaction of its own
                // to anything the chart reports back.
                HorizontalBarChartComposable(
                    Modifier,
                    chartDataList,
                    false,
                    false,
                    false,
                ) { }

                // Equal default padding above and below the note keeps it evenly spaced between
                // the chart and the card's bottom border.
                Spacer(Modifier.height(dimensionResource(id = R.dimen.default_padding)))
                Text(
                    text = stringResource(R.string.report_total_score_message),
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                    style = fontStyleSmallest.copy(
                        color = akFontFaded,
                        fontWeight = FontWeight.Light,
                        fontStyle = FontStyle.Italic
                    )
                )
                Spacer(Modifier.height(dimensionResource(id = R.dimen.default_padding)))
            }
        }

        // Trailing space keeps the card off whatever is placed after the component.
        Spacer(Modifier.height(dimensionResource(id = R.dimen.global_spacing_16)))
    }

}

/**
 * Stacks the report heading and three info rows; it is only called from ChartReportComponent when
 * showIntro is true.
 */
@Composable
private fun IntroComponent(
    className: String,
    language: String,
    timeSpan: String,
    numberOfStudents: Int
) {

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Spacer(Modifier.height(dimensionResource(id = R.dimen.global_spacing_16)))
        // The title resource takes className as a format argument, so the translated string
        // decides where the name appears.
        Text(
            text = stringResource(R.string.report_classroom_report_title, className),
            style = fontStyleXLarge.copy(color = akPrimaryColor)
        )

        Spacer(Modifier.height(dimensionResource(id = R.dimen.global_spacing_16)))
        InfoComponent(stringResource(R.string.language), language)
        InfoComponent(stringResource(R.string.report_time_span), timeSpan)
        // The count is turned into text here because InfoComponent only accepts strings; a count
        // of 0 shows as "0".
        InfoComponent(
            stringResource(R.string.report_no_of_students), numberOfStudents.toString()
        )

        Spacer(Modifier.height(dimensionResource(id = R.dimen.global_spacing_16)))
    }

}

/**
 * Draws one label and value pair on a single row, bold label then light value, separated by
 * default padding.
 */
@Composable
private fun InfoComponent(label: String, value: String) {

    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            style = fontStyleSmall.copy(fontWeight = FontWeight.Bold)
        )
        Spacer(Modifier.width(dimensionResource(id = R.dimen.default_padding)))
        Text(
            text = value,
            style = fontStyleSmall.copy(fontWeight = FontWeight.Light)
        )
    }
}


/**
 * Portrait preview at 420 by 891 dp with system UI drawn, for checking the layout in the IDE.
 */
@Preview(
    name = "Device - Portrait",
    showSystemUi = true,
    showBackground = true,
    widthDp = 420,
    heightDp = 891
)
@Composable
fun ChartReportComponentPreview() {
    // showIntro is left at its default of true, so the preview includes the intro block.
    ChartReportComponent(
        "classroom1",
        "english",
        "2021 march 1 - 2021 march 31",
        mockStudents(),
        numberOfStudents = 20
    )
}

/**
 * Builds the six student and value pairs the preview charts; every Student gets the current Date
 * and the same fixed non-string arguments, differing only in their strings.
 */
private fun mockStudents(): List<Pair<Student, Float>> {

    val list = ArrayList<Pair<Student, Float>>()
    list.add(
        Pair(
            Student(
                "qwert1",
                "student1",
                Date(),
                1,
                null,
                "student1",
                false
            ), 361f
        )
    )
    list.add(
        Pair(
            Student(
                "qwert2",
                "student2",
                Date(),
                1,
                null,
                "student2",
                false
            ), 351f
        )
    )
    // Students three and four share the value 31f, and the values run from 31f up to 361f, so the
    // preview shows equal bars next to a wide spread.
    list.add(
        Pair(
            Student(
                "qwert3",
                "student3",
                Date(),
                1,
                null,
                "student3",
                false
            ), 31f
        )
    )
    list.add(
        Pair(
            Student(
                "qwert4",
                "student4",
                Date(),
                1,
                null,
                "student4",
                false
            ), 31f
        )
    )
    list.add(
        Pair(
            Student(
                "qwert5",
                "student5",
                Date(),
                1,
                null,
                "stud5",
                false
            ), 41f
        )
    )
    list.add(
        Pair(
            Student(
                "qwert6",
                "student6",
                Date(),
                1,
                null,
                "stud6",
                false
            ), 45f

        )
    )

    // The ArrayList is returned as a read-only List, which is all ChartReportComponent needs.
    return list
}
