/*
 * Shows a diploma on screen and has it turned into a PDF that opens in an external viewer. The
 * diploma texts come from intent extras and are rendered by a DiplomaPdfComponent inside a
 * ComposeView. That view is placed both in the on-screen container and in composeViewList, which
 * the view model later reads. The view model's state stream switches between the spinner and the
 * container. Its pdfReady stream delivers the path that onOpenPdf opens, and the activity finishes
 * once the viewer returns.
 */
package de.dortevo.university.mobile.languageapplication.ui.diploma

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.platform.ComposeView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.util.pdfLayoutParams
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher.TeacherMainController

/**
 * Activity to create the certificates/diplomas and open them as a pdf document
 */
class DiplomaGeneratorActivity : BaseActivity() {
    override val layoutResource = R.layout.activity_diploma_generator

    override val viewModelClass = DiplomaGeneratorViewModel::class.java

    /**
     * Lazily casts the base class's view model, so the base class must create it before the first
     * access.
     */
    override val viewModel: DiplomaGeneratorViewModel by lazy { super.viewModel as DiplomaGeneratorViewModel }

    /**
     * Every text field except diplomaTitle falls back to an empty string when its extra is
     * missing.
     */
    private var diplomaHeader: String? = null
    private var diplomaIntro: String? = null
    private var studentName: String? = null
    private var diplomaPassed: String? = null
    private var diplomaDetails: String? = null
    private var diplomaTeacher: String? = null
    private var diplomaTitle: String? = null
    private val composeViewList = mutableListOf<ComposeView>()
    private var isRtl = false

    private var pdfPath: String? = null
    /**
     * Finishes this activity whenever the launched viewer returns, whatever its result code.
     */
    private var pdfActResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { finish() }
    /**
     * Views are looked up on first access, so each one resolves only after the layout has been set
     * as content.
     */
    private val ui = object {
        val loadingProgressBar: ProgressBar by lazy { findViewById<ProgressBar>(R.id.loading) }
        val composeViewContainer: LinearLayout by lazy { findViewById<LinearLayout>(R.id.compose_view_container) }
        val emptyView: TextView by lazy { findViewById<TextView>(R.id.no_data_available_text_view) }
        // On first access the toolbar is also initialized as the teacher type.
        val topMenu by lazy { findViewById<Toolbar>(R.id.topMenu).initialize(Toolbar.Type.TEACHER) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val intentExtras = intent
        diplomaHeader = intentExtras.getStringExtra("diplomaHeader") ?: ""
        diplomaIntro = intentExtras.getStringExtra("diplomaIntro") ?: ""
        studentName = intentExtras.getStringExtra("diplomaStudentName") ?: ""
        diplomaPassed = intentExtras.getStringExtra("diplomaPassed") ?: ""
        diplomaTitle = intentExtras.getStringExtra("diplomaTitle")
        diplomaDetails = intentExtras.getStringExtra("diplomaDetails") ?: ""
        diplomaTeacher = intentExtras.getStringExtra("diplomaTeacher") ?: ""
        isRtl = intentExtras.getBooleanExtra("diplomaIsRtl", false)

        // A null title is the only case that triggers back navigation, because every other text
        // extra falls back to "".
        if (diplomaTitle == null) {
            // The diploma title is missing
            onBackPressedDispatcher.onBackPressed()
        }
        super.onCreate(savedInstanceState)
    }

    override fun initializeViewModel() {
        viewModel.apply {
            // Without a "diplomaFileName" extra, the view model uses "diploma" as the file name.
            diplomaFileName = intent.getStringExtra("diplomaFileName") ?: "diploma"
        }
    }

    override fun initializeUi() {
        ui.topMenu.controller<TeacherMainController>()?.also {
            it.label = getString(R.string.diploma_header)
            it.backVisible = true
            it.languageVisible = false
            it.profileVisible = false
            // Back in the toolbar finishes the activity instead of going to a previous screen.
            it.finishOnBack = true
        }

        // Generate the certificate after a short delay
        ui.composeViewContainer.postDelayed(
            { viewModel.certificateGenerate(composeViewList) },
            GENERATE_CERTIFICATE_DELAY
        )
        // The spinner shows at once, while certificateGenerate runs only after
        // GENERATE_CERTIFICATE_DELAY (800 ms) on the container's message queue. By then
        // composeViewList must already hold the diploma view.
        ui.loadingProgressBar.visibility = View.VISIBLE
    }

    /**
     * Create DiplomaPdfComponent document that used to create the pdf document from an array of all
     * the DiplomaPdfComponent children to generate pdf document from them
     */
    override fun initialize() {
        super.initialize()
        // Fills composeViewList, which the delayed certificateGenerate call reads.
        generatePdfDocument()
    }

    /**
     * Both subscriptions are passed to subscription(...), so the base class handles them together
     * with its own.
     */
    override fun initializeListeners() {
        // waits for the pdf path ready to show it
        viewModel.pdfReady.subscribeUiThread(
            activity = this, onNext = {
                pdfPath = it
                onOpenPdf()
            }
        ).also { subscription(it) }

        // Values for which States.shallThrottle returns true are dropped. Of the rest, "loading"
        // hides the diploma behind the spinner and "ready" shows it. Any other state changes
        // nothing.
        viewModel.state
            .filter { !States.shallThrottle(it) }
            .subscribeUiThread(
                activity = this, onNext = {
                    when (it) {
                        "loading" -> {
                            ui.composeViewContainer.visibility = View.GONE
                            ui.loadingProgressBar.visibility = View.VISIBLE
                        }

                        "ready" -> {
                            ui.loadingProgressBar.visibility = View.GONE
                            ui.composeViewContainer.visibility = View.VISIBLE
                        }

                        else -> return@subscribeUiThread
                    }
                }
            ).also { subscription(it) }
    }

    /**
     * Add a ComposeView with the DiplomaPdfComponent to the container
     */
    private fun generatePdfDocument() {
        // Remove the views of previously generated certificates from the container
        ui.composeViewContainer.removeAllViews()

        // Builds one diploma view from the stored fields. Each null field is rendered as "".
        ComposeView(this).apply {
            layoutParams = resources.pdfLayoutParams(true)
            setContent {
                DiplomaPdfComponent(
                    diplomaComponentData = DiplomaComponentData(
                        diplomaHeader = diplomaHeader ?: "",
                        diplomaIntro = diplomaIntro ?: "",
                        studentName = studentName ?: "",
                        diplomaPassed = diplomaPassed ?: "",
                        diplomaTitle = diplomaTitle ?: "",
                        diplomaDetails = diplomaDetails ?: "",
                        diplomaTeacher = diplomaTeacher ?: ""
                    ),
                    isRtl = isRtl
                )
            }
        }.also {
            ui.composeViewContainer.addView(it)
            // Registers the same view instance that is shown on screen with the list the view
            // model reads. Since a view was just added, the list is never empty at the following
            // check, so the empty view is hidden.
            composeViewList.add(it)
        }

        // No certificates generated
        ui.emptyView.visibility = if (composeViewList.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Start Activity to view the generated pdf document
     */
    private fun onOpenPdf() {
        // pdfPath was set by the pdfReady subscription just before this call.
        val pdfURI = Uri.parse(pdfPath)
        val share = Intent(Intent.ACTION_VIEW)
        // Lets the receiving viewer read the URI even if it has no general access to the file.
        share.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        share.setDataAndType(pdfURI, "application/pdf")
        try {
            // If no app handles PDFs, the exception is caught, the spinner is hidden and a warning
            // is shown. The activity then stays open, because the result callback that calls
            // finish() never runs.
            pdfActResult.launch(share)
        } catch (e: ActivityNotFoundException) {
            ui.loadingProgressBar.visibility = View.GONE
            onScreenInformation.top.warning(
                ui.composeViewContainer, getString(R.string.document_pdf_viewer_not_found)
            )
        }
    }

    companion object {
        /**
         * Delay in milliseconds.
         */
        const val GENERATE_CERTIFICATE_DELAY = 800L
    }
}
