/*
 * Shows a level-selection map for one language, with a collapsible list of subjects that are not
 * yet published, and moves on to another screen once a subject is chosen. onCreate hands the
 * "language" extra to the view model. UI methods then read the lateinit ui holder, so initialize
 * must run before initializeUi and initializeListeners. Clicks on map buttons and list entries
 * both go to viewModel.selectAllStatusSubject; the view model's streams then store the chosen id
 * and the next screen class, and redirect reads both to start that screen.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect.unpublished

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.otaliastudios.zoom.ZoomLayout

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.data.entity.SubjectNoFilter
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.resizeKeepAspectRatio
import de.dortevo.university.mobile.languageapplication.ui.util.setToolbarReviewContentBadge
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread

import java.util.concurrent.TimeUnit

import de.dortevo.university.consumerkit.R as ConsumerKitR

/**
 * Hooks into BaseActivity by overriding layoutResource, viewModelClass and the initialize,
 * initializeUi and initializeListeners steps.
 */
class LevelSelectUnPublishedActivity : BaseActivity() {

    /**
     * Assigned in initialize; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var ui: UIObjects
    /**
     * 0L means no subject has been chosen, and redirect then starts the next screen without a
     * subjectId extra.
     */
    var selectedAllStatusSubject = 0L

    /**
     * Ratio of maximum zoom to minimum zoom on the map.
     */
    val zoomMultiplier = 1.8f
    /**
     * Stays at (1, 1.8) until initializeMap can measure the zoom layout and the mountain view.
     */
    var zoomMinMax = Pair(1f, zoomMultiplier * 1f)

    /**
     * Set from viewModel.next just before redirect, which needs it to build the intent.
     */
    lateinit var nextActivity: Class<out AppCompatActivity>

    /**
     * Each entry is (button, progress view, description text). The list position is the level
     * index that bindMap compares with Subject.index, so position 8 belongs to button10.
     */
    private var mapLevelButtons = listOf<Triple<Button, View, TextView>>()

    /**
     * Ordered from the largest image to the smallest, so initializeBackground falls back to a
     * smaller image when a larger one fails to load or scale.
     */
    private val backgroundResources: List<Int> by lazy {
        if (resources.getBoolean(R.bool.isTablet)) {
            listOf(
                R.drawable.background_level_select_detour,
                R.drawable.background_level_select_detour_half,
                R.drawable.background_level_select_detour_quarter
            )
        } else {
            listOf(
                R.drawable.bg_level_select_mobile_scale_2,
                R.drawable.bg_level_select_mobile_scale_1_5,
                R.drawable.bg_level_select_mobile_scale_1
            )
        }
    }
    /**
     * Scale factors tried for each background image; 1f uses the decoded bitmap unscaled.
     */
    private val backgroundScales: List<Float> by lazy { listOf(1f, 0.75f, 0.5f, 0.25f) }

    /**
     * Only these four buttons get a label in bindMap; the other buttons keep the text from the
     * layout.
     */
    private val buttonLabel: Map<Int, String> by lazy {
        mapOf(
            R.id.button2 to "A1",
            R.id.button4 to "A2",
            R.id.button6 to "B1",
            R.id.button10 to "B2"
        )
    }

    /**
     * Covers all nine description views in mapLevelButtons, so bindMap never gets a null lookup
     * for them.
     */
    private val buttonDescription: Map<Int, String> by lazy {
        mapOf(
            R.id.textButton1 to getString(R.string.level_select_words, 200),
            R.id.textButton2 to getString(R.string.level_select_words, 500),
            R.id.textButton3 to getString(R.string.level_select_words, 800),
            R.id.textButton4 to getString(R.string.level_select_words, 1000),
            R.id.textButton5 to getString(R.string.level_select_words, 1500),
            R.id.textButton6 to getString(R.string.level_select_words, 2000),
            R.id.textButton7 to getString(R.string.level_select_jobs),
            R.id.textButton8 to getString(R.string.level_select_words, 3000),
            R.id.textButton10 to getString(R.string.level_select_words, 4000)
        )
    }

    /**
     * bindMap puts subject.id in the tag at the same time it attaches this listener, so any button
     * that has the listener also has a Long tag.
     */
    private val levelClickListener = View.OnClickListener { button ->
        viewModel.selectAllStatusSubject(button.tag as Long)
    }

    override
    val layoutResource = R.layout.activity_level_select

    override
    val viewModelClass = LevelSelectUnPublishedViewModel::class.java

    override
    /**
     * Cast of the instance that BaseActivity creates from viewModelClass.
     */
    val viewModel: LevelSelectUnPublishedViewModel by lazy {
        super.viewModel as LevelSelectUnPublishedViewModel
    }

    override
    fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // A missing extra, or one that is not a String, is passed on as null through the safe
        // cast.
        viewModel.initialize(intent.getSerializableExtra("language") as? String)
    }

    override fun initialize() {
        // UIObjects looks up every view when it is built, and its fields are non-null. It must
        // therefore be created after the layout is in place, or the lookups fail.
        super.initialize()
        ui = UIObjects()
    }

    override fun initializeUi() {
        // The toolbar spinner stays visible until ready() hides it.
        ui.toolbarProgressBar.visibility = View.VISIBLE
        setToolbarReviewContentBadge(ui.toolbarProgressBar, null, false)
        initializeBackground()
        initializeMap()
    }

    override fun initializeListeners() {
        subscription(
            viewModel.state
                .filter { it == State.LOADING }
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribeUiThread(this) { loading() }
        )

        subscription(
            viewModel.state
                .filter { it == State.READY }
                .subscribeUiThread(this) { ready() }
        )

        subscription(
            viewModel.next
                .subscribeUiThread(this) { nextActivity = it; redirect() }
        )

        subscription(
            viewModel.selectedAllStatusSubject
                .subscribeUiThread(this) { selectedAllStatusSubject = it }
        )

        subscription(
            viewModel.publishedSubjects
                .subscribeUiThread(this) { bindMap(it) }
        )

        subscription(
            viewModel.unPublishedSubjects
                .subscribeUiThread(this) { bindUnPublishedSubjects(it) }
        )

        ui.toolbarBack.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
    }

    fun loading() {
        ui.loading.visibility = View.VISIBLE
    }

    fun ready() {
        ui.loading.visibility = View.GONE
        ui.toolbarProgressBar.visibility = View.GONE
    }

    fun error() {
        ui.loading.visibility = View.GONE
        ui.toolbarProgressBar.visibility = View.GONE
    }

    /**
     * Builds an explicit intent for nextActivity and adds subjectId only when an id other than 0
     * has been stored.
     */
    fun redirect() {
        val startIntent = Intent()
        startIntent.setClass(applicationContext, nextActivity)

        if (selectedAllStatusSubject != 0L) {
            val params = Bundle()
            params.putLong("subjectId", selectedAllStatusSubject)
            startIntent.putExtras(params)
        }
        startActivity(startIntent)
        // Fades between the two screens instead of playing the default transition.
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    private fun initializeBackground() {
        // Tries each image at each scale in order, up to 12 attempts (3 images × 4 scales), and
        // returns on the first success. If every attempt fails, the code below uses a flat colour
        // on the mountain and clears the clouds.
        backgroundResources.forEach { resource ->
            backgroundScales.forEach { scale ->
                if (tryToInitializeBackground(resource, scale)) {
                    return
                }
            }
        }

        // Fallback used only when no background image could be set.
        ui.mountain.setBackgroundColor(
            ContextCompat.getColor(
                applicationContext,
                R.color.ak_progress_light_green
            )
        )
        ui.frontCloud.setBackgroundColor(
            ContextCompat.getColor(
                applicationContext,
                android.R.color.transparent
            )
        )
        ui.backBigCloud.setBackgroundColor(
            ContextCompat.getColor(
                applicationContext,
                android.R.color.transparent
            )
        )
        ui.backSmallCloud.setBackgroundColor(
            ContextCompat.getColor(
                applicationContext,
                android.R.color.transparent
            )
        )
    }

    /**
     * Loads the image as a bitmap and shows it on the mountain view, scaled by scale. Catching
     * Throwable also covers OutOfMemoryError and a ClassCastException when the drawable is not a
     * BitmapDrawable; in those cases it returns false so the caller can try the next option.
     */
    private fun tryToInitializeBackground(
        resource: Int,
        scale: Float,
    ): Boolean = try {
        val bitmap = (ResourcesCompat.getDrawable(
            resources,
            resource,
            applicationContext.theme
        ) as BitmapDrawable).bitmap
        val width = bitmap.width
        val height = bitmap.height

        // At 1f the decoded bitmap is used as is, with no extra resized copy.
        if (scale == 1f) {
            // Depending on the layout variant, mountain may be an ImageView (image content) or a
            // plain View (background).
            if (ui.mountain is ImageView) {
                (ui.mountain as ImageView).setImageDrawable(
                    BitmapDrawable(
                        resources, bitmap
                    )
                )
            } else {
                ui.mountain.background = BitmapDrawable(resources, bitmap)
            }
        } else {
            if (ui.mountain is ImageView) {
                (ui.mountain as ImageView).setImageDrawable(
                    BitmapDrawable(
                        resources, resizeKeepAspectRatio(
                            bitmap,
                            (width * scale).toInt(),
                            (height * scale).toInt()
                        )
                    )
                )
            } else {
                ui.mountain.background = BitmapDrawable(
                    resources,
                    resizeKeepAspectRatio(
                        bitmap,
                        (width * scale).toInt(),
                        (height * scale).toInt()
                    )
                )
            }
        }

        true
    } catch (e: Throwable) {
        false
    }

    private fun initializeMap() {
        // The order of this list sets each button's level index, which bindMap matches against
        // Subject.index.
        mapLevelButtons = listOf(
            Triple(ui.button1, ui.buttonProgress1, ui.textButton1),
            Triple(ui.button2, ui.buttonProgress2, ui.textButton2),
            Triple(ui.button3, ui.buttonProgress3, ui.textButton3),
            Triple(ui.button4, ui.buttonProgress4, ui.textButton4),
            Triple(ui.button5, ui.buttonProgress5, ui.textButton5),
            Triple(ui.button6, ui.buttonProgress6, ui.textButton6),
            Triple(ui.button7, ui.buttonProgress7, ui.textButton7),
            Triple(ui.button8, ui.buttonProgress8, ui.textButton8),
            Triple(ui.button10, ui.buttonProgress10, ui.textButton10)
        )

        // Only layout variants that contain a ZoomLayout get zoom limits.
        ui.zoomLayout?.let { zoomLayout ->
            if (zoomLayout.isLaidOut) {
                val zoomLayoutWidth = zoomLayout.width
                val zoomLayoutHeight = zoomLayout.height
                val mountainWidth = ui.mountain.width
                val mountainHeight = ui.mountain.height

                // The two terms are reciprocals, so the result is the larger of r and 1/r and is
                // never below 1. Example: mountain 1000×2000 in a 500×500 zoom layout gives r =
                // 2000/500 × 500/1000 = 2, so min zoom is 2 and max zoom is 2 × 1.8 = 3.6.
                val zoomToFit = (mountainHeight.toFloat() / zoomLayoutHeight.toFloat() * zoomLayoutWidth.toFloat() / mountainWidth.toFloat())
                    .coerceAtLeast(mountainWidth.toFloat() / zoomLayoutWidth.toFloat() * zoomLayoutHeight.toFloat() / mountainHeight.toFloat())
                zoomMinMax = Pair(zoomToFit, zoomToFit * zoomMultiplier)

                zoomLayout.setMaxZoom(zoomMinMax.second, Gravity.NO_GRAVITY)
                zoomLayout.setMinZoom(zoomMinMax.first, Gravity.NO_GRAVITY)
            } else {
                zoomLayout.viewTreeObserver.addOnGlobalLayoutListener(object :
                    ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Removed at once so the limits are computed only on the first layout
                        // pass.
                        zoomLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)

                        val zoomLayoutWidth = zoomLayout.width
                        val zoomLayoutHeight = zoomLayout.height
                        val mountainWidth = ui.mountain.width
                        val mountainHeight = ui.mountain.height

                        val zoomToFit = (mountainHeight.toFloat() / zoomLayoutHeight.toFloat() * zoomLayoutWidth.toFloat() / mountainWidth.toFloat())
                            .coerceAtLeast(mountainWidth.toFloat() / zoomLayoutWidth.toFloat() * zoomLayoutHeight.toFloat() / mountainHeight.toFloat())
                        zoomMinMax = Pair(zoomToFit, zoomToFit * zoomMultiplier)

                        zoomLayout.setMaxZoom(zoomMinMax.second, Gravity.NO_GRAVITY)
                        zoomLayout.setMinZoom(zoomMinMax.first, Gravity.NO_GRAVITY)
                    }
                })
            }
        }

        // Only layout variants with a ScrollView start scrolled, centred on button2 (the "A1"
        // button).
        ui.scrollView?.let { scrollView ->
            if (scrollView.isLaidOut) {
                scrollToView(scrollView, ui.button2)
            } else {
                scrollView.viewTreeObserver.addOnGlobalLayoutListener(object :
                    ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // One-shot: without removing it, every later layout pass would scroll back
                        // to button2.
                        scrollView.viewTreeObserver.removeOnGlobalLayoutListener(this)

                        scrollToView(scrollView, ui.button2)
                    }
                })
            }
        }
    }


    fun scrollToView(scrollView: ScrollView, view: View) {
        // Calculate the center position
        val scrollTo = view.top - (scrollView.height - view.height) / 2
        // Posted so the scroll runs after the current layout work on the UI thread.
        scrollView.post { scrollView.smoothScrollTo(0, scrollTo) }
    }

    /**
     * Dims every level button and sets its label and description first. It then brightens and
     * enables the buttons whose list index matches a subject's index.
     */
    fun bindMap(subjects: List<Subject>) {

        mapLevelButtons.forEach {
            it.first.alpha = 0.5f
            // White glow with a 40 px radius so the description stays readable over the
            // background.
            it.third.setShadowLayer(40f, 0f, 0f, Color.WHITE)
        }

        mapLevelButtons.forEach {
            if (buttonLabel.containsKey(it.first.id)) {
                it.first.text = buttonLabel[it.first.id]
            }
            it.third.text = buttonDescription[it.third.id]
        }

        mapLevelButtons
            .onEachIndexed { index, button ->
                subjects.firstOrNull { subject -> subject.index == index }?.let { subject ->
                    button.first.alpha = 1.0f
                    button.first.tag = subject.id
                    button.first.setOnClickListener(levelClickListener)
                }
            }
    }

    /**
     * An empty list adds nothing. Each non-empty call inflates the overlay again into
     * activityLayout.
     */
    fun bindUnPublishedSubjects(subjects: List<SubjectNoFilter>){
        if (subjects.isNotEmpty()) {
            // When a root is given, View.inflate attaches the inflated layout to ui.activityLayout
            // and returns that root. The findViewById calls below therefore search the whole
            // activity layout.
            val layout = ConstraintLayout.inflate(
                this,
                R.layout.layout_not_published_item_list,
                ui.activityLayout,
            )
            val minimisedPinLayout =
                layout.findViewById<LinearLayout>(R.id.minimisedPinLayout)
            val unpublishedLinearLayout =
                layout.findViewById<LinearLayout>(R.id.unpublishedLinearLayout)
            val closeUnpublished =
                layout.findViewById<ImageView>(R.id.closeUnpublished)

            // The overlay starts collapsed as a pin; tapping it opens the list and the close icon.
            minimisedPinLayout.visibility = View.VISIBLE
            minimisedPinLayout.setOnClickListener {
                minimisedPinLayout.visibility = View.GONE
                unpublishedLinearLayout.visibility = View.VISIBLE
                closeUnpublished.visibility = View.VISIBLE
            }

            // Closing is the exact reverse of opening: it hides the list and the icon and shows
            // the pin again.
            closeUnpublished.setOnClickListener {
                closeUnpublished.visibility = View.GONE
                unpublishedLinearLayout.visibility = View.GONE
                minimisedPinLayout.visibility = View.VISIBLE
            }

            // Each entry is inflated into unpublishedLinearLayout and attached to it.
            subjects.forEachIndexed { index, subject ->
                val upCommingLearningPath =
                    LinearLayout.inflate(
                        this,
                        R.layout.layout_not_published_item,
                        unpublishedLinearLayout,
                    ) as LinearLayout
                // inflate returns unpublishedLinearLayout itself, so its last child is the entry
                // just added. Its last child in turn is the title view.
                val upcommingLPButton = upCommingLearningPath.getChildAt(upCommingLearningPath.childCount - 1) as TextView
                upcommingLPButton.text = subject.title
                // "QA" gets an orange background and "EDITING" a red one; any other status keeps
                // the background from the item layout.
                if (subject.status == "QA") {
                    upcommingLPButton.setBackgroundResource(R.drawable.shape_rectangle_white_border_on_orange)
                } else if (subject.status == "EDITING") {
                    upcommingLPButton.setBackgroundResource(R.drawable.shape_rectangle_white_border_on_red)
                }
                (upcommingLPButton.getLayoutParams() as LinearLayout.LayoutParams).bottomMargin =
                    resources.getDimensionPixelSize(ConsumerKitR.dimen.consumer_kit_global_spacing_xxs)
                // Uses the same selection path as the map buttons, so redirect receives this
                // subject's id.
                upcommingLPButton.setOnClickListener {
                    viewModel.selectAllStatusSubject(subject.id)
                }
            }
        }
    }

    /**
     * Resolves every view once when constructed; only zoomLayout and scrollView may be null.
     */
    inner class UIObjects {
        val activityLayout: ConstraintLayout = findViewById(R.id.activityLayout)
        val backBigCloud: View = findViewById(R.id.backBigCloud)
        val backSmallCloud: View = findViewById(R.id.backSmallCloud)
        val button1: Button = findViewById(R.id.button1)
        val button2: Button = findViewById(R.id.button2)
        val button3: Button = findViewById(R.id.button3)
        val button4: Button = findViewById(R.id.button4)
        val button5: Button = findViewById(R.id.button5)
        val button6: Button = findViewById(R.id.button6)
        val button7: Button = findViewById(R.id.button7)
        val button8: Button = findViewById(R.id.button8)
        val button10: Button = findViewById(R.id.button10)
        val buttonProgress1: View = findViewById(R.id.buttonProgress1)
        val buttonProgress2: View = findViewById(R.id.buttonProgress2)
        val buttonProgress3: View = findViewById(R.id.buttonProgress3)
        val buttonProgress4: View = findViewById(R.id.buttonProgress4)
        val buttonProgress5: View = findViewById(R.id.buttonProgress5)
        val buttonProgress6: View = findViewById(R.id.buttonProgress6)
        val buttonProgress7: View = findViewById(R.id.buttonProgress7)
        val buttonProgress8: View = findViewById(R.id.buttonProgress8)
        val buttonProgress10: View = findViewById(R.id.buttonProgress10)
        val frontCloud: View = findViewById(R.id.frontCloud)
        val loading: ProgressBar = findViewById(R.id.loading)
        val mountain: View = findViewById(R.id.mountain)
        val textButton1: TextView = findViewById(R.id.textButton1)
        val textButton2: TextView = findViewById(R.id.textButton2)
        val textButton3: TextView = findViewById(R.id.textButton3)
        val textButton4: TextView = findViewById(R.id.textButton4)
        val textButton5: TextView = findViewById(R.id.textButton5)
        val textButton6: TextView = findViewById(R.id.textButton6)
        val textButton7: TextView = findViewById(R.id.textButton7)
        val textButton8: TextView = findViewById(R.id.textButton8)
        val textButton10: TextView = findViewById(R.id.textButton10)
        val toolbarBack: ImageButton = findViewById(R.id.toolbarBack)
        val toolbarProgressBar: ProgressBar = findViewById(R.id.toolbarProgressBar)

        // not present in every layout variant
        val zoomLayout: ZoomLayout? = findViewById(R.id.zoomLayout)
        val scrollView: ScrollView? = findViewById(R.id.scrollView)
    }
}
