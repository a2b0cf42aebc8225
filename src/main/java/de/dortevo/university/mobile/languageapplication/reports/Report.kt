/*
 * Draws a landscape A4 PDF report of students' coin totals as a horizontal bar chart and saves it
 * in the app's files directory. generatePdfStudentsCoinsReport first writes a summary block
 * (group, language, date range, student count) and then one row per student, with a bar scaled so
 * the top score fills the chart width. drawHeader and drawBottomLegend are called around each
 * page, so every page gets a section title and a tick scale below its rows. When the rows reach
 * the bottom reserve, the page is finished and a new one is started. The file name is fixed, so
 * each run replaces the previous report.
 */
package de.dortevo.university.mobile.languageapplication.reports

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.print.PrintAttributes
import android.print.pdf.PrintedPdfDocument
import android.util.DisplayMetrics
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.tools.getFilesDir
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.Student
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Report {

    /**
     * Throws IOException if the PDF cannot be written. finalList must not be empty, because maxBy
     * throws NoSuchElementException on an empty list. Returns only the file name, so callers
     * resolve it against getFilesDir(context) themselves.
     */
    @Throws(IOException::class)
    fun generatePdfStudentsCoinsReport(
        context: Context,
        finalList: List<Pair<Student, Float>>,
        params: Params
    ): String {

        val titlePaint: Paint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.ak_primary_color)
            textSize = convertDimenToPixel(
                context,
                R.dimen.ak_text_header2_font_size
            )
        }

        val textPaint: Paint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.ak_font_color)
            textSize = convertDimenToPixel(
                context,
                R.dimen.ak_text_caption_font_size
            )
        }

        // Creates the directory if it is missing, so that FileOutputStream below can create the
        // report file inside it.
        val file = File(getFilesDir(context).absolutePath)

        file.mkdirs()

        val reportOutputFile = File(file, getFileName())

        val spaceBetweenLines = 15F

        val printAttributes =
            PrintAttributes.Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape())
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build()
        // Pages are numbered from 0 and are started and finished one at a time. Each page must be
        // finished before the next startPage call.
        val pdfDocument: PrintedPdfDocument = PrintedPdfDocument(
            context,
            printAttributes
        )

        var pageNo = 0

        var page: PdfDocument.Page = pdfDocument.startPage(pageNo)

        var canvas: Canvas = page.canvas

        // Students name longest line size
        val studentNameSize = finalList.maxBy { it.first.name.length }.first.name.length * textPaint.textSize / 1.5F

        // Students coins longest line size
        val studentCoinsSize = finalList.maxBy { it.second }.second.toString().length * textPaint.textSize / 1.5F

        val xPaddingLeft = 15F
        var yPadding = 35F
        canvas.drawText(
            context.getString(
                R.string.monthly_report_classroom
            ) + ": " + params.groupName,
            xPaddingLeft,
            yPadding,
            titlePaint
        )
        yPadding += titlePaint.textSize + spaceBetweenLines
        canvas.drawText(
            context.getString(
                R.string.language
            ) + ": " + params.courseLanguage,
            xPaddingLeft,
            yPadding,
            textPaint
        )
        yPadding += textPaint.textSize
        canvas.drawText(
            context.getString(
                R.string.monthly_report_timespan
            ) + ": " + SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(params.dateRange.first) + " " + SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(params.dateRange.second),
            xPaddingLeft,
            yPadding,
            textPaint
        )
        yPadding += textPaint.textSize
        canvas.drawText(
            context.getString(
                R.string.monthly_report_number_of_students
            ) + ": " + " " + finalList.size,
            xPaddingLeft,
            yPadding,
            textPaint
        )

        // Leaves room for the name column, the value label after the bar and three paddings. For
        // example, a canvas 842 wide with studentNameSize 96 and studentCoinsSize 40 gives 842 -
        // 15 - 96 - 15 - 40 - 15 = 661.
        val maxChartLineSize = canvas.width - xPaddingLeft - studentNameSize - xPaddingLeft - studentCoinsSize - xPaddingLeft

        // Pixels per coin, so the highest coin value spans the full maxChartLineSize (0 if it is 0).
        val scale = finalList.maxBy { it.second }.second.let { if (it != 0F) maxChartLineSize / it else 0F }
        // bottom margin of each page
        val bottomPadding = 35F

        // 10F padding between list rows
        val listRowsSpacing = 10F

        // space reserved for the bottom legend
        val graphPadding = textPaint.textSize + 16F + spaceBetweenLines

        // Thick stroke used for the bars themselves.
        val paant = Paint().apply {
            strokeWidth = 10F
            color = ContextCompat.getColor(context, R.color.ak_primary_color)
        }

        yPadding += textPaint.textSize + spaceBetweenLines

        // The header on the first page sits below the summary block, while later pages draw it at
        // the top margin of 35.
        drawHeader(context, canvas, xPaddingLeft, yPadding)

        yPadding += 2 * titlePaint.textSize

        for (i in finalList.indices) {
            // Breaks the page before drawing a row that would reach the space kept for the legend
            // and bottom margin. The check runs before each row, so the last row on a page still
            // begins above that limit.
            if (yPadding >= canvas.height - graphPadding - bottomPadding) {
                val maxCoins = finalList.maxBy { it.second }.second
                // Closes the full page with its own legend at the current y, using the same
                // maximum as the final page so every page has the same scale.
                drawBottomLegend(context, canvas, xPaddingLeft, yPadding, studentNameSize, maxCoins, maxChartLineSize)
                // finishing current page
                pdfDocument.finishPage(page)
                // +1 because next page will be new
                pageNo += 1
                page =
                    pdfDocument.startPage(pageNo)
                canvas = page.canvas
                drawHeader(context, canvas, xPaddingLeft, 35F)
                // Matches the first-page offset from header to first row, which is 2 × the title
                // size below the header baseline.
                yPadding = 35F + (2 * titlePaint.textSize)
            }

            canvas.drawText(
                finalList[i].first.name,
                xPaddingLeft,
                yPadding,
                textPaint
            )

            // Bars start right after the name column, with length = scale × coins. For example,
            // with scale 3.3 a student with 100 coins gets a 330-wide bar.
            canvas.drawLine(xPaddingLeft + studentNameSize, yPadding, xPaddingLeft + studentNameSize + (scale * finalList[i].second), yPadding, paant)

            // The value label is placed one padding past the bar's end. The coins are truncated to
            // an integer for display.
            canvas.drawText(
                finalList[i].second.toInt().toString(),
                xPaddingLeft + studentNameSize + (scale * finalList[i].second + xPaddingLeft),
                yPadding,
                textPaint
            )

            yPadding += textPaint.textSize + listRowsSpacing
        }
        val std = finalList.maxBy { it.second }.second
        // Legend for the last page, drawn wherever the rows stopped.
        drawBottomLegend(context, canvas, xPaddingLeft, yPadding, studentNameSize, std, maxChartLineSize)

        pdfDocument.finishPage(page)

        try {
            // false truncates any existing file, so a report with the same name is overwritten.
            FileOutputStream(reportOutputFile, false).use { outputStream ->
                pdfDocument.writeTo(outputStream)
            }
        } finally {
            // Closes the document even if writing fails, which releases its pages and resources.
            pdfDocument.close()
        }

        return reportOutputFile.name
    }

    /**
     * Draws the section title at the given baseline and a thin rule half a text height below it,
     * spanning to 15 from the right edge. It builds its own paints, which match titlePaint in the
     * caller.
     */
    private fun drawHeader(context: Context, canvas: Canvas, xPadding: Float, yPadding: Float) {
        val titlePaint: Paint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.ak_primary_color)
            textSize = convertDimenToPixel(
                context,
                R.dimen.ak_text_header2_font_size
            )
        }
        val linePaint: Paint = Paint().apply {
            strokeWidth = 1F
            color = ContextCompat.getColor(context, R.color.ak_primary_color)
        }
        canvas.drawText(
            context.getString(
                R.string.monthly_report_scores_in_coins
            ),
            xPadding,
            yPadding,
            titlePaint
        )
        // line below the title
        val lineY = yPadding + titlePaint.textSize / 2
        canvas.drawLine(xPadding, lineY, canvas.width - 15F, lineY, linePaint)
    }

    /**
     * Draws a rule at yPadding and, below it, tick labels starting at "0" under the bar origin
     * (xPadding + studentNamePadding). The labels step right by the same pixels-per-coin as the
     * bars, so each label lines up with the bar end for that value.
     */
    private fun drawBottomLegend(context: Context, canvas: Canvas, xPadding: Float, yPadding: Float, studentNamePadding: Float, maxScore: Float, maxChartLineSize: Float) {
        val textPaint: Paint = Paint().apply {
            color = ContextCompat.getColor(context, R.color.ak_font_color)
            textSize = convertDimenToPixel(
                context,
                R.dimen.ak_text_caption_font_size
            )
        }
        val linePaint: Paint = Paint().apply {
            strokeWidth = 1F
            color = ContextCompat.getColor(context, R.color.ak_primary_color)
        }
        // Draw line before legend
        canvas.drawLine(xPadding, yPadding, canvas.width - 15F, yPadding, linePaint)


        // The label baseline is offset by linePaint's text size, which is left at the Paint
        // default here, not the caption size.
        val yPad = yPadding + linePaint.textSize
        var xPad = xPadding + studentNamePadding
        // Draw legend lines numbers
        canvas.drawText("0", xPad, yPad, textPaint)
        // Pixels per coin, equal to the scale used for the bars in the caller.
        val kek = maxChartLineSize / maxScore
        // legend step: a tenth of the maximum, rounded down to a multiple of ten
        val tenth = maxScore / 10
        // For example, with maxScore 250: tenth 25, step 20, and ticks from 20 to 200. If maxScore
        // is below 100, the step is the whole tenth (at least 1) and ticks past maxScore are not drawn.
        val rnd = (tenth - tenth % 10).toInt().takeIf { it > 0 } ?: tenth.toInt().coerceAtLeast(1)
        for (i in 1..10) {
            if (rnd * i > maxScore) break
            // Offsets accumulate, so tick i sits at the origin plus i × rnd × kek.
            xPad += rnd * kek
            canvas.drawText((rnd * i).toString(), xPad, yPad, textPaint)
        }
    }

    private fun getFileName(): String {
        return "Examplecorp_group_coins_report.pdf"
    }

    /**
     * Returns the resource dimension in pixels divided by the user's font scaled density. This
     * value is used directly as the Paint text size.
     */
    private fun convertDimenToPixel(context: Context, @DimenRes resource: Int): Float {
        val displayMetrics: DisplayMetrics = context.resources.displayMetrics
        return context.resources.getDimension(resource) / displayMetrics.scaledDensity
    }

    /**
     * Values printed in the summary block. dateRange.first and dateRange.second are formatted as
     * yyyy-MM-dd in the default locale.
     */
    data class Params(
        val groupName: String,
        val dateRange: Pair<Date, Date>,
        val courseLanguage: String,
    )

}
