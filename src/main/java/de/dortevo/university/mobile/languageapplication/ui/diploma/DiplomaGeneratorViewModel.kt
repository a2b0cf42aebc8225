/*
 * Renders a list of views into an A4 portrait PDF, one page per view, and saves it under the app's
 * files directory. certificateGenerate emits "loading" on state, removes any earlier file of the
 * same name, draws the pages, writes the file, then emits the content path on pdfReady followed by
 * "ready", or emits "error". Both subjects are PublishSubjects, so observers must subscribe before
 * the call to receive these events. The paths and the file name are rebuilt from diplomaFileName
 * on every read, so set it before generating.
 */
package de.dortevo.university.mobile.languageapplication.ui.diploma

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.pdf.PdfDocument
import android.print.PrintAttributes
import android.print.pdf.PrintedPdfDocument
import android.view.View
import de.dortevo.university.mobile.languageapplication.tools.lazyWeakContext
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference

class DiplomaGeneratorViewModel : BaseViewModel() {

    private val context: WeakReference<Context> by lazyWeakContext()

    val state = PublishSubject.create<String>()

    val pdfReady = PublishSubject.create<String>()

    var diplomaFileName: String = "diploma"

    private val internalPath: String
        get() = context.get()?.filesDir?.absolutePath + "/student.diploma/" + fileName

    /**
     * Same relative location as internalPath but as a content URI string; with diplomaFileName
     * "diploma" it ends in files/student.diploma/diploma.pdf.
     */
    private val externalPath: String
        get() = "content://de.dortevo.university.mobile.languageapplication/files/student.diploma/$fileName"

    private val fileName: String
        get() = "$diplomaFileName.pdf"

    @SuppressLint("RxLeakedSubscription")
    fun certificateGenerate(views: List<View>) {
        state.onNext("loading")
        // Its Boolean result is ignored; writing later overwrites anyway.
        delete()
        val textFile = context.get()?.filesDir?.absolutePath + "/student.diploma/"
        // The views are drawn on the calling (main) thread and the file is written on the IO
        // scheduler; any exception inside, including a cleared context, yields "error".
        subscription(Maybe.just(true).map {
            val file = File(textFile)
            // Creates the folder on first use and changes nothing when it already exists.
            file.mkdirs()
            val outgoingFile = File(file, fileName)
            val attributes = PrintAttributes.Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4.asPortrait())
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
            val documentAdapter = PrintedPdfDocument(
                context.get()!!, attributes
            )
            // The list index becomes the page number, so pages count from 0; an empty list yields
            // a document with no pages.
            views.mapIndexed { index, view ->
                val page: PdfDocument.Page = documentAdapter.startPage(index)
                // Stretch the view so that it fills the whole page
                page.canvas.apply {
                    // With a 600-wide page and a 300-wide view the factor is 2.0 + 0.01 = 2.01, so
                    // the drawing slightly overshoots the page edge.
                    val scaleWidth = width.toFloat() / view.width + 0.01f
                    val scaleHeight = height.toFloat() / view.height + 0.01f
                    scale(scaleWidth, scaleHeight, 0f, 0f)
                }
                view.draw(page.canvas)
                documentAdapter.finishPage(page)
            }
            outgoingFile to documentAdapter
        }.observeOn(Schedulers.io()).map { (outgoingFile, documentAdapter) ->
            try {
                // Appending is off, so an old file is truncated; the finally block closes the
                // document even when writing throws.
                FileOutputStream(outgoingFile, false).use { documentAdapter.writeTo(it) }
            } finally {
                documentAdapter.close()
            }
        }.subscribe(
            {
                // externalPath is read here, at success time, so it reflects diplomaFileName as it
                // is now.
                pdfReady.onNext(externalPath)
                state.onNext("ready")
            },
            { state.onNext("error") }
        ))
    }

    /**
     * Returns whether a file existed, not whether removing it succeeded.
     */
    fun delete(): Boolean {
        val myFile = File(internalPath)
        return if (myFile.exists()) {
            myFile.delete()
            true
        } else false
    }

}
