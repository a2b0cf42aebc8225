/*
 * Hosts a ConsumerView that plays a content unit, driven by a ConsumerKitViewModel that onCreate
 * initializes from intent extras. The listeners set up in initializeListeners copy the view
 * model's streams (next activity, wrapped content unit, input data, slideshow type, navigation
 * parameters, keyboard) into fields, and state strings switch the UI or trigger navigation. When a
 * slideshow finishes, its answers are normalized, serialized to JSON with Gson, scored by
 * LrsProgressTracking and handed back to both the view model and the consumer view. Pause, resume
 * and destroy are forwarded to the consumer view, and audio focus is held from onStart until
 * onStop.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumerkit

import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.GsonBuilder
import de.dortevo.university.consumerkit.ConsumerView
import de.dortevo.university.consumerkit.InputData
import de.dortevo.university.consumerkit.OnCloseViewListener
import de.dortevo.university.consumerkit.consumer.ScoreFeedbackAudio
import de.dortevo.university.consumerkit.output.OnSlideshowFinishListener
import de.dortevo.university.consumerkit.output.OutputData
import de.dortevo.university.consumerkit.output.SlideAnswer
import de.dortevo.university.consumerkit.output.SlideshowScoreResult
import de.dortevo.university.consumerkit.util.ConsumerLocale
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.data.entity.Keyboard
import de.dortevo.university.mobile.languageapplication.data.tools.LrsProgressTracking
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.util.AudioFocus
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect
import java.io.Serializable
import java.util.concurrent.TimeUnit

// Displays a content unit in the consumer view.
// Started with either a content unit or a content unit id extra, which is used to
// initialize the view model; afterwards it navigates or redirects to the next activity.
class ConsumerKitActivity : BaseActivity() {
    /**
     * Lazy, so the audio service is only looked up on first use in onStart.
     */
    private val audioFocus: AudioFocus by lazy {
        AudioFocus(getSystemService(AUDIO_SERVICE) as AudioManager)
    }

    /**
     * Lateinit and assigned in initialize; the lifecycle callbacks that touch ui would throw if
     * they ran before that.
     */
    private lateinit var ui: UIObjects
    private lateinit var inputData: InputData
    private lateinit var nextActivity: Class<out AppCompatActivity>
    private lateinit var selectedContentUnit: ContentUnit
    /**
     * Starts empty; redirect copies its entries into the intent and then replaces it, so a later
     * redirect does not resend stale parameters.
     */
    private var navigateParameters: Map<String, Serializable> = HashMap()
    private var slideshowType: String? = null
    /**
     * Info messages from the consumer view pile up here so each exception report carries the log
     * history leading up to it.
     */
    private var loggedMessages: ArrayList<String> = ArrayList()
    private var keyboard: Keyboard? = null

    override val layoutResource: Int = R.layout.activity_consumer_kit

    override val viewModelClass: Class<ConsumerKitViewModel> = ConsumerKitViewModel::class.java

    override val viewModel: ConsumerKitViewModel by lazy {
        super.viewModel as ConsumerKitViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val contentUnit = intent.getSerializableExtra("contentUnit")
        val contentUnitId = intent.getSerializableExtra("contentUnitId")

        // The id is checked first, so when both extras are present (as navigate sets them) the id
        // wins; the casts throw ClassCastException if an extra has another type.
        when {
            contentUnitId != null -> {
                viewModel.initialize(contentUnitId as Long)
            }
            contentUnit != null -> {
                viewModel.initialize(contentUnit as ContentUnit)
            }
            else -> {
                // With neither extra there is nothing to show, so the activity backs out.
                onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    /**
     * Audio focus is held only while the activity is visible.
     */
    override fun onStart() {
        super.onStart()
        audioFocus.requestAudioFocus()
    }

    override fun onStop() {
        super.onStop()
        audioFocus.releaseAudioFocus()
    }

    override fun onPause() {
        super.onPause()
        ui.consumerView.onPause()
    }

    override fun onResume() {
        super.onResume()
        ui.consumerView.onResume()
    }

    /**
     * The view model and consumer view are torn down before super.onDestroy.
     */
    override fun onDestroy() {
        viewModel.cleanup()
        ui.consumerView.destroy()
        super.onDestroy()
    }

    override fun initialize() {
        super.initialize()

        ui = UIObjects()
    }

    override fun initializeUi() {
        ui.headerIcon.visibility = View.GONE
        ui.headerIcon.setImageResource(R.drawable.ic_dictionary_dark_blue_24dp)
        ui.headerBack.visibility = View.GONE
        ui.headerClose.visibility = View.GONE
    }

    override fun initializeListeners() {
        // Only the first throttled state in any 500 ms window is handled, so a burst of "navigate"
        // emissions cannot start the next screen twice. navigate and redirect run on the emitting
        // thread, while complete is posted to the UI thread.
        subscription(
            viewModel.state
                .filter { States.shallThrottle(it) }
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe {
                    when (it) {
                        "navigate" -> navigate()
                        "complete" -> runOnUiThread { complete() }
                        "redirect" -> redirect()
                        "cleanRedirect" -> startCleanRedirect(nextActivity)
                        else -> run {}
                    }
                }
        )

        // These states are not throttled, so every emission is handled, each on the UI thread;
        // unknown strings fall through the when and do nothing.
        subscription(
            viewModel.state
                .filter { !States.shallThrottle(it) }
                .subscribe {
                    when (it) {
                        "loading" -> runOnUiThread { loading() }
                        "error" -> runOnUiThread { error() }
                        "ready" -> runOnUiThread { ready() }
                    }
                })

        // nextActivity is lateinit, so a navigate, redirect or cleanRedirect state arriving before
        // this emits would throw.
        subscription(viewModel.next.subscribe {
            nextActivity = it
        })

        subscription(viewModel.contentUnitToWrap.subscribe {
            selectedContentUnit = it
        })

        subscription(viewModel.navigateParameters.subscribe {
            navigateParameters = it
        })

        subscription(viewModel.inputData.subscribe {
            inputData = it
        })

        subscription(viewModel.slideshowType.subscribe {
            slideshowType = it
        })

        // Each normalized feedback becomes a ScoreFeedbackAudio with the file's absolute path, its
        // score type and the consumer language mapped from its locale code.
        subscription(viewModel.audioFeedbackNormalizedList.subscribe {
            runOnUiThread {
                val audioList = it.map { audioFeedback ->
                    ScoreFeedbackAudio(
                        audioFeedback.file.absolutePath,
                        audioFeedback.scoreType,
                        ConsumerLocale.getLanguageForLocaleCode(audioFeedback.language)
                    )
                }
                ui.consumerView.setScoreFeedbackAudios(audioList)
            }
        })

        ui.headerBack.setOnClickListener {
            finish()
        }

        ui.headerClose.setOnClickListener {
            viewModel.home()
        }

        ui.headerIcon.setOnClickListener {
            viewModel.dictionary()
        }

        // An error on the top on-screen information asks the view model to retry loading.
        subscription(
            onScreenInformation.top.onError.subscribe { _ ->
                viewModel.retry()
            }
        )

        ui.consumerView.setResponseListener(object : OnSlideshowFinishListener {
            // For example, an unscored answer with correct true gets score 1.0, one with correct
            // false gets 0.0, and an answer already scored 0.6 keeps 0.6 whatever correct says.
            // The returned SlideshowScoreResult goes back to the consumer view with raw score,
            // scaled score, and correct and total answer counts.
            override fun onFinish(outputData: OutputData): SlideshowScoreResult {
                // Convert the OutputData from the consumer to json
                val slideModelRequest = OutputData(
                    slideshowId = outputData.slideshowId,
                    contentUnitId = outputData.contentUnitId,
                    startedAt = outputData.startedAt,
                    finishedAt = outputData.finishedAt,
                    answers = outputData.answers.map { slideAnswer ->
                        // slides that don't need scoring will have a score null,
                        // thus being indicative to define the score as boolean score
                        SlideAnswer(
                            slideId = slideAnswer.slideId,
                            answeredAt = slideAnswer.answeredAt,
                            maxScore = slideAnswer.maxScore,
                            weight = slideAnswer.weight,
                            correct = slideAnswer.correct,
                            score = slideAnswer.score ?: if (slideAnswer.correct) 1.0 else 0.0
                        )
                    }
                )

                // Serialize the answers so they can be passed to the view model
                val jsonResponse = GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
                    .create()
                    .toJson(slideModelRequest)

                // Compute the final score from the serialized answers
                val result = LrsProgressTracking.getFinalResult(jsonResponse, slideshowType)

                // The view model receives the serialized answers together with both scores
                // computed from that same JSON.
                viewModel.setResponse(jsonResponse, result.scaledScore, result.score)

                return SlideshowScoreResult(
                    result.score,
                    result.scaledScore,
                    result.correctAnswersCount,
                    result.totalAnswersCount
                )
            }
        })

        ui.consumerView.setOnCloseViewListener(object : OnCloseViewListener {
            override fun onCloseView() {
                finish()
            }
        })

        ui.consumerView.setInfoListener { log ->
            loggedMessages.add(log)
        }

        // Exceptions are reported with every info message collected so far.
        ui.consumerView.setExceptionListener { exception ->
            viewModel.logException(
                exception,
                loggedMessages
            )
        }

        // Set up a listener for keyboard changes
        subscription(viewModel.keyboard.subscribe {
            // Only stored here; the keyboard is not read elsewhere in this class.
            keyboard = it
        })
    }

    private fun loading() {
        ui.loading.visibility = View.VISIBLE
    }

    /**
     * Binds the stored inputData, so the inputData stream must have emitted before "ready";
     * otherwise the lateinit access throws.
     */
    private fun ready() {
        ui.loading.visibility = View.GONE
        ui.consumerView.bind(inputData)
        ui.consumerView.visibility = View.VISIBLE
    }

    private fun error() {
        ui.loading.visibility = View.GONE
    }

    /**
     * Unlike navigate, this keeps the current activity on the back stack and passes the view
     * model's parameters as extras.
     */
    private fun redirect() {
        val intent = Intent()
        intent.setClass(applicationContext, nextActivity)
        for ((key, value) in navigateParameters.entries) {
            intent.putExtra(key, value)
        }
        navigateParameters = HashMap()
        startActivity(intent)
        overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
    }

    private fun complete() {
        ui.loading.visibility = View.GONE
    }

    /**
     * Posting to the main looper puts the launch on the UI thread and delays it by 2500 ms; the
     * isFinishing check stops a launch after the user has already closed the screen. The next
     * activity gets the content unit, its id and its title, and this one finishes.
     */
    private fun navigate() {
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isFinishing) {
                val intent = Intent()
                intent.setClass(applicationContext, nextActivity)
                intent.putExtra("contentUnit", selectedContentUnit)
                // The cast makes putExtra resolve to its Serializable overload.
                intent.putExtra("contentUnitId", selectedContentUnit.id as Serializable)
                intent.putExtra("title", selectedContentUnit.title)
                startActivity(intent)
                overrideTransition(enterAnim = R.anim.fade_in, exitAnim = R.anim.fade_out)
                finish()
            }
        }, 2500)
    }

    /**
     * The views are looked up when the object is built, so it must be created after the layout is
     * set; a missing id would make findViewById return null into these non-null properties.
     */
    private inner class UIObjects {
        val loading: ProgressBar = findViewById(R.id.loading)
        val headerBack: ImageButton = findViewById(R.id.headerBack)
        val headerClose: ImageButton = findViewById(R.id.headerClose)
        val headerIcon: ImageButton = findViewById(R.id.headerIcon)
        val consumerView: ConsumerView = findViewById(R.id.consumerView)
    }
}
