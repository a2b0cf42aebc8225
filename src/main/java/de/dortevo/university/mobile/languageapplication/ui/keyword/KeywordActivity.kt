/*
 * Shows a content unit's title, image, method description and keywords before a lesson, and starts
 * the next activity when the view model asks. Intent extras read in onCreate set review mode and
 * unpublished mode, and the content unit extra initializes the view model. View model streams fill
 * the fields and views. Throttled state strings trigger navigation or a clean redirect, and the
 * other states toggle the loading indicator. Ping streams colour a spot server badge and show or
 * hide a connection warning. A private extension at the end sets the height of blank lines between
 * keywords.
 */
package de.dortevo.university.mobile.languageapplication.ui.keyword

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.data.tools.Languages
import de.dortevo.university.mobile.languageapplication.data.tools.PingResponses
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.resizeFixedSize
import de.dortevo.university.mobile.languageapplication.ui.util.setToolbarReviewContentBadge
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread

import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class KeywordActivity : BaseActivity() {

    override val layoutResource = R.layout.activity_keyword

    override val viewModelClass = KeywordViewModel::class.java

    override val viewModel: KeywordViewModel by lazy {
        super.viewModel as KeywordViewModel
    }

    /**
     * Stored only outside review mode, from viewModel.subject.
     */
    private var subject: Subject? = null
    /**
     * Course language subject from the intent, empty for regular content. It picks the review
     * badge and text direction and is passed on for unpublished units.
     */
    private var subjectInReview: String = ""
    private var contentUnit: ContentUnit? = null
    /**
     * Taken from viewModel.contentUnitId and sent as the next activity's "contentUnitId"; it stays
     * 0 until that stream emits.
     */
    private var contentUnitId: Long = 0
    private var unPublishedSubjectId: Long = 0
    private var isContentUnPublished: Boolean = false
    /**
     * Keeps the unscaled bitmap, while the view shows a resized copy.
     */
    internal var contentUnitImageBitmap: Bitmap? = null

    private var isReviewMode: Boolean = false // inreview - Adding review mode flag to check current mode

    /**
     * Read by navigate() and by the clean redirect, so viewModel.next must emit before either
     * state is handled.
     */
    internal lateinit var nextActivity: Class<out AppCompatActivity>

    internal lateinit var ui: UIObjects

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate, so they are already set if that call reaches initializeUi or
        // initializeListeners, which both read isReviewMode.
        isContentUnPublished = intent.getBooleanExtra("contentUnitUnPublished", false)
        isReviewMode = intent.getBooleanExtra("review_mode", false)
        unPublishedSubjectId = intent.getLongExtra("subjectId", 0)
        subjectInReview = intent.getStringExtra("review_mode_subject") ?: "" // inreview get subject, empty for regular content

        super.onCreate(savedInstanceState)

        val contentUnit = intent.getSerializableExtra("contentUnit")
        val title = intent.getSerializableExtra("title")

        // Without a content unit the screen backs out and returns before the view model is
        // initialized; a missing title becomes an empty string.
        if (contentUnit == null) {
            super.onBackPressedDispatcher.onBackPressed()
            return
        }

        viewModel.initialize(contentUnit as ContentUnit, title?.toString() ?: "", isContentUnPublished)
    }

    override fun onResume() {
        super.onResume()

        // Rechecks the last ping on each resume, so the warning matches the connection after
        // returning from another screen.
        ui.spotServerConnectionStatusWarning.visibility =
                if (PingResponses.isLost(viewModel.spotClientPing)) View.VISIBLE else View.GONE
    }

    override fun initialize() {
        super.initialize()

        // Built after super.initialize(); initializeUi and initializeListeners both use ui.
        ui = UIObjects()
    }

    override fun initializeUi() {
        // In review mode, the badge goes on headerClose, that button is hidden, and text direction
        // follows subjectInReview, because the subject listener skips review mode.
        if (isReviewMode) { //inreview content unit review
            setToolbarReviewContentBadge(ui.headerClose, subjectInReview, false)
            ui.headerClose.visibility = View.GONE

            ui.contentUnitParent.layoutDirection =
                if (Languages.isRTLCourseLanguage(subjectInReview))
                    View.LAYOUT_DIRECTION_RTL
                else
                    View.LAYOUT_DIRECTION_LTR
        }
        // The visibility has to be set first, because the colour update only acts on a visible
        // icon.
        setSpotServerConnectionStatus(viewModel.isSpotClientConnected())
        updateUISpotServerIconColor()
    }

    override fun initializeListeners() {

        // The first throttled state in each 500 ms window is handled on the UI thread, so quick
        // repeated triggers cause one redirect or navigation.
        viewModel.state
                .filter { state ->
                    States.shallThrottle(state)
                }
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribeUiThread(this) { state ->
                    when (state) {
                        "cleanRedirect" -> startCleanRedirect(nextActivity)
                        "navigate" -> navigate()
                    }
                }
                .subscription()

        // The remaining states are not throttled; each one only shows or hides the loading
        // indicator.
        viewModel.state
                .filter { state ->
                    !States.shallThrottle(state)
                }
                .subscribe { state ->
                    when (state) {
                        "loading" -> runOnUiThread { loading() }
                        "ready" -> runOnUiThread { ready() }
                        "error" -> runOnUiThread { error() }
                    }
                }
                .subscription()

        viewModel.next
                .subscribe { next ->
                    nextActivity = next
                }
                .subscription()

        viewModel.contentUnitId
                .subscribe { id ->
                    contentUnitId = id
                }
                .subscription()

        viewModel.methodDescriptionSubject
                .subscribeUiThread(this) { methodDescription ->
                    ui.categoryTextView.text = methodDescription
                }
                .subscription()

        viewModel.contentUnit
                .subscribe { contentUnit ->
                    runOnUiThread {
                        this.contentUnit = contentUnit

                        ui.titleTextView.text = contentUnit.title

                        // An empty keyword list hides the view. Otherwise keywords are joined with
                        // blank lines, e.g. ["a","b"] becomes "a\n\nb", and that blank line is
                        // shrunk to 12 dp.
                        if (contentUnit.keywords.isEmpty()) {
                            ui.textKeywords.visibility = View.GONE
                        } else {
                            ui.textKeywords.visibility = View.VISIBLE

                            val styledKeywords = SpannableString(contentUnit.keywords
                                    .joinToString("\n\n") { it.value })
                            styledKeywords.setParagraphSpacing(12)

                            ui.textKeywords.text = styledKeywords
                        }
                    }
                }
                .subscription()

        viewModel.contentUnitImage
                .subscribeUiThread(this, { bitmap ->
                    runOnUiThread {
                        try {
                            // Scaled to a square of the content_unit_image_size dimension. If
                            // anything here throws, the previous image stays and the original
                            // bitmap is not stored.
                            val size = resources.getDimension(R.dimen.content_unit_image_size).toInt()
                            val bitmapFixed = resizeFixedSize(bitmap, size, size)

                            ui.contentUnitImage.setImageBitmap(bitmapFixed)

                            // keep the original image
                            contentUnitImageBitmap = bitmap
                        } catch (error: Throwable) {
                        }
                    }
                })
                .subscription()

        viewModel.spotPing
                .subscribeUiThread(this) { ping ->
                    updateUISpotServerIconColor()
                    // Each ping recolours the badge and shows the warning only while the ping
                    // counts as lost.
                    ui.spotServerConnectionStatusWarning.visibility =
                            if (PingResponses.isLost(ping)) View.VISIBLE else View.GONE
                }
                .subscription()

        // subscribe to the subject to know in which language we are doing the course:
        viewModel.subject
                .subscribe { subject ->
                    if (!isReviewMode) {
                        // Outside review mode, the course language of the emitted subject sets the
                        // layout direction.
                        ui.contentUnitParent.layoutDirection =
                                if (Languages.isRTLCourseLanguage(subject.language))
                                    View.LAYOUT_DIRECTION_RTL
                                else
                                    View.LAYOUT_DIRECTION_LTR

                        this.subject = subject
                    }
                }
                .subscription()

        // The start button, image, title, category and keywords all start the lesson through
        // viewModel.start.
        ui.startButton.setOnClickListener { startLesson() }
        ui.contentUnitImage.setOnClickListener { startLesson() }
        ui.titleTextView.setOnClickListener { startLesson() }
        ui.categoryTextView.setOnClickListener { startLesson() }
        ui.headerBack.setOnClickListener { finish() }
        ui.textKeywords.setOnClickListener { startLesson() }
        // In review mode the close button goes back one screen; otherwise the view model handles
        // going home.
        ui.headerClose.setOnClickListener {
            if (isReviewMode) //inreview - in review mode go back instead of home
                onBackPressedDispatcher.onBackPressed()
            else {
                viewModel.home()
            }

        }

        // An error from the top on-screen information element makes the view model retry.
        onScreenInformation.top.onError.subscribe {
            viewModel.retry()
        }.subscription()

    }

    private fun startLesson() {
        viewModel.start()
    }

    private fun loading() {
        ui.loading.visibility = View.VISIBLE
    }

    private fun ready() {
        ui.loading.visibility = View.GONE
    }

    private fun error() {
        ui.loading.visibility = View.GONE
    }

    /**
     * Sends the content unit id. Unpublished units also carry the flag, the original subject id
     * and the subject in review. This screen stays on the back stack.
     */
    internal fun navigate() {
        val intent = Intent()

        intent.setClass(applicationContext, nextActivity)
        intent.putExtra("contentUnitId", contentUnitId)
        if (isContentUnPublished) {
            //flag the content unit as unpublished
            intent.putExtra("contentUnitUnPublished", true)
            //pass on the original subject id
            intent.putExtra("subjectId", unPublishedSubjectId)
            //pass on the subject in review
            intent.putExtra("review_mode_subject", subjectInReview)
        }

        startActivity(intent)

        overrideTransition(null, R.anim.fade_in, R.anim.fade_out)
    }

    private fun setSpotServerConnectionStatus(shouldShow: Boolean) {
        ui.spotServerIcon.visibility = if (shouldShow) View.VISIBLE else View.GONE
    }

    /**
     * Does nothing while the icon is hidden; otherwise the badge shows ok unless the last ping
     * counts as lost.
     */
    internal fun updateUISpotServerIconColor() {
        if (ui.spotServerIcon.visibility == View.VISIBLE) {
            ui.spotServerIcon.setImageResource(
                    if (PingResponses.isNotLost(viewModel.spotClientPing)) R.drawable.shape_badge_spot_server_connection_ok
                    else R.drawable.shape_badge_spot_server_connection_warning)
        }
    }

    /**
     * Views are looked up once, when an instance is built, which happens in initialize().
     */
    internal inner class UIObjects {
        val categoryTextView: TextView = findViewById(R.id.categoryTextView)
        val contentUnitImage: ImageView = findViewById(R.id.contentUnitImage)
        val contentUnitParent: ConstraintLayout = findViewById(R.id.contentUnitParent)
        val headerBack: ImageButton = findViewById(R.id.headerBack)
        val headerClose: ImageButton = findViewById(R.id.headerClose)
        val loading: ProgressBar = findViewById(R.id.loading)
        val startButton: ImageButton = findViewById(R.id.startButton)
        val textKeywords: TextView = findViewById(R.id.textKeywords)
        val titleTextView: TextView = findViewById(R.id.titleTextView)
        val spotServerIcon: ImageView = findViewById(R.id.topMenuSpotServerIcon)
        val spotServerConnectionStatusWarning: TextView = findViewById(R.id.spotServerConnectionStatusWarning)
    }
}

/**
 * Sizes the second line break of every blank line to [spacing] dp
 */
private fun SpannableString.setParagraphSpacing(spacing: Int) {
    // Each "\n\n" match gets a span over only its second newline, sized in dp. For "a\n\nb" the
    // match is 1..3, so the span is 2..3. Matches do not overlap, so four newlines give two spans.
    Pattern.compile("\n\n").matcher(this).let { matcher ->
        while (matcher.find()) {
            setSpan(
                AbsoluteSizeSpan(spacing, true),
                matcher.start() + 1,
                matcher.end(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }
}
