/*
 * Runs a dictionary screen where the user picks source and target languages, types a term and asks
 * for a translation, while a badge and a warning mirror the spot server ping. User input goes
 * straight to DictionaryViewModel, and the view model's streams (state, languages, term,
 * translation, ping) are written back onto the views. `initialize` must build `ui` before
 * `initializeUi` or `initializeListeners` touch any view. A language choice is a round trip: the
 * view model emits a request code, `request` starts `nextActivity` with the language list, and
 * `onActivityResult` passes the picked language back to `change`.
 */
package de.dortevo.university.mobile.languageapplication.ui.dictionary

import android.content.Intent
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Language
import de.dortevo.university.mobile.languageapplication.data.tools.PingResponses
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread

import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class DictionaryActivity : BaseActivity() {

    /**
     * Stays true unless the launching intent carries "hideClose" set to false, in which case the
     * close button stays visible.
     */
    private var hideClose: Boolean = true

    private lateinit var ui: UIObjects

    /**
     * The cast throws ClassCastException on first access if the base view model is not a
     * DictionaryViewModel.
     */
    override val viewModel: DictionaryViewModel by lazy {
        super.viewModel as DictionaryViewModel
    }

    /**
     * Set only by the `languages` stream, and `nextActivity` only by `next`; `request` reads both,
     * so a request emitted before either arrives throws UninitializedPropertyAccessException.
     */
    private lateinit var languages: List<Language>

    private lateinit var nextActivity: Class<out AppCompatActivity>

    override val viewModelClass: Class<DictionaryViewModel> = DictionaryViewModel::class.java

    override val layoutResource: Int = R.layout.activity_dictionary

    /**
     * Rechecks the warning from the stored ping each time the screen returns to the front, instead
     * of waiting for the next `spotPing` emission.
     */
    override fun onResume() {
        super.onResume()
        ui.spotServerConnectionStatusWarning.visibility =
            if (PingResponses.isLost(viewModel.spotClientPing)) View.VISIBLE else View.GONE
    }

    override fun initializeViewModel() {
        this.hideClose = intent.getBooleanExtra("hideClose", true)
        viewModel.initialize()
    }

    override fun initialize() {
        super.initialize()
        // The UIObjects fields call findViewById at construction, so they are resolved once, here.
        ui = UIObjects()
    }

    override fun initializeUi() {
        if (hideClose) {
            ui.headerClose.visibility = View.GONE
        }

        // Visibility is set first because the colour update only acts on a visible icon.
        val isSpotClientConnected = viewModel.isSpotClientConnected()
        setSpotServerConnectionStatus(isSpotClientConnected)
        updateUISpotServerIconColor()
    }

    override fun initializeListeners() {

        // States that `shallThrottle` accepts pass `throttleFirst`, so only the first one in each
        // 500 ms window is handled. For example, two "cleanRedirect" emissions 200 ms apart start
        // one redirect. Any other throttled state is ignored.
        viewModel.state.filter { s ->
            States.shallThrottle(s)
        }.throttleFirst(500L, TimeUnit.MILLISECONDS).subscribe { s ->
            when (s) {
                "cleanRedirect" -> startCleanRedirect(
                    nextActivity
                )
            }
        }.also { subscription(it) }

        // Handles the remaining states without throttling; view changes go through runOnUiThread
        // because these subscriptions are not bound to the main thread. Unknown state strings are
        // ignored.
        viewModel.state.filter { s ->
            !States.shallThrottle(s)
        }.subscribe { s ->
            when (s) {
                "loading" -> runOnUiThread { loading() }
                "error" -> runOnUiThread { error() }
                "ready" -> runOnUiThread { ready() }
            }
        }.also { subscription(it) }

        viewModel.source.subscribe { language ->
            runOnUiThread { ui.source.text = language.transcription }
        }.also { subscription(it) }

        this.viewModel.target.subscribe { language ->
            runOnUiThread { ui.target.text = language.transcription }
        }.also { subscription(it) }

        // `setText` fires the TextWatcher below, which sends the same text back through
        // `viewModel.term`.
        viewModel.term.subscribe { s ->
            runOnUiThread { ui.term.setText(s) }
        }.also { subscription(it) }

        viewModel.translation.subscribe { s ->
            runOnUiThread { ui.translation.text = s }
        }.also { subscription(it) }

        viewModel.translatable.subscribe { b ->
            runOnUiThread { ui.translate.isEnabled = b }
        }.also { subscription(it) }

        // Shares the translation view with the `translation` stream, so whichever emits last is
        // shown.
        this.viewModel.translationMessages.subscribe { translationMessage ->
            runOnUiThread {
                ui.translation.setText(translationMessage.message)
            }
        }.also { subscription(it) }

        viewModel.languages.subscribe { languages ->
            this.languages = languages
        }.also { subscription(it) }

        viewModel.next.subscribe { c ->
            this.nextActivity = c
        }.also { subscription(it) }

        // Each emitted integer becomes the request code for startActivityForResult and comes back
        // in `onActivityResult`.
        viewModel.request.subscribe { integer ->
            this.request(integer)
        }.also { subscription(it) }

        // `subscribeUiThread` already delivers on the main thread, so no runOnUiThread is needed
        // here.
        viewModel.spotPing.subscribeUiThread(this) {
            updateUISpotServerIconColor()
            ui.spotServerConnectionStatusWarning.visibility =
                if (PingResponses.isLost(it)) View.VISIBLE else View.GONE
        }.also { subscription(it) }

        // Pressing shows the primary colour and the bright icon, and releasing restores white with
        // the black icon and swaps the languages. Returning true consumes every touch event, so
        // the swap happens on ACTION_UP rather than through a click.
        ui.swap.setOnTouchListener { _, motionEvent ->
            val contextReference = WeakReference(applicationContext)
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                contextReference.get()?.let { context ->
                    ui.swap.setBackgroundColor(ContextCompat.getColor(context, R.color.ak_primary_color))
                }
                ui.swap.setImageResource(R.drawable.ic_repeat_bright_24dp)
            }
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                ui.swap.setBackgroundColor(Color.WHITE)
                ui.swap.setImageResource(R.drawable.ic_repeat_black_24dp)
                viewModel.swap()
            }
            true
        }
        ui.clear.setOnClickListener {
            viewModel.clear()
        }
        ui.source.setOnClickListener {
            viewModel.source()
        }
        ui.target.setOnClickListener {
            viewModel.target()
        }
        ui.translate.setOnClickListener {
            viewModel.translate(ui.term.text.toString())
        }
        // The keyboard's Done action translates just like the button; returning false for other
        // actions leaves them to the default handling.
        ui.term.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                viewModel.translate(ui.term.text.toString())
                true
            } else {
                false
            }
        }
        ui.term.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Each edit sends the whole current text, not the changed range, to the view model.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                viewModel.term(ui.term.text.toString())
            }

        })
        ui.headerBack.setOnClickListener {
            this.finish()
        }
        ui.headerClose.setOnClickListener {
            viewModel.home()
        }
    }

    /**
     * Starts `nextActivity` with the current language list as a Serializable extra, using the view
     * model's request code.
     */
    private fun request(request: Int) {
        val intent = Intent()
        intent.setClass(this.applicationContext, nextActivity)
        intent.putExtra("languages", languages as Serializable)
        this.startActivityForResult(intent, request)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // `language` is null when no data comes back or the extra is missing; the view model gets
        // result code, request code and this language in that order.
        val language = data?.getSerializableExtra("language") as Language?
        this.viewModel.change(resultCode, requestCode, language)
    }

    /**
     * Disables every input, exactly as `error` does.
     */
    private fun loading() {
        ui.source.isEnabled = false
        ui.target.isEnabled = false
        ui.translate.isEnabled = false
        ui.swap.isEnabled = false
        ui.term.isEnabled = false
    }

    private fun ready() {
        ui.source.isEnabled = true
        ui.target.isEnabled = true
        // Translate stays disabled here; only the `translatable` stream enables it.
        ui.translate.isEnabled = false
        ui.swap.isEnabled = true
        ui.term.isEnabled = true
    }

    private fun error() {
        ui.source.isEnabled = false
        ui.target.isEnabled = false
        ui.translate.isEnabled = false
        ui.swap.isEnabled = false
        ui.term.isEnabled = false
    }

    /**
     * An expression-bodied if that only sets the badge visibility.
     */
    private fun setSpotServerConnectionStatus(isConnected: Boolean) = if (isConnected) {
        ui.spotServerIcon.visibility = View.VISIBLE
    } else {
        ui.spotServerIcon.visibility = View.GONE
    }

    /**
     * Shows the ok badge while the ping is not lost and the warning badge otherwise; a hidden icon
     * is left unchanged.
     */
    private fun updateUISpotServerIconColor() {
        if (ui.spotServerIcon.isVisible) {
            ui.spotServerIcon.setImageResource(
                if (PingResponses.isNotLost(viewModel.spotClientPing)) {
                    R.drawable.shape_badge_spot_server_connection_ok
                } else {
                    R.drawable.shape_badge_spot_server_connection_warning
                })
        }
    }


    /**
     * Holds the screen's views, looked up once when the object is built.
     */
    private inner class UIObjects {
        val clear: ImageButton = findViewById(R.id.clear)
        val headerBack: ImageButton = findViewById(R.id.headerBack)
        val headerClose: ImageButton = findViewById(R.id.headerClose)
        val source: Button = findViewById(R.id.source)
        val swap: ImageButton = findViewById(R.id.swap)
        val target: Button = findViewById(R.id.target)
        val term: EditText = findViewById(R.id.term)
        val translate: Button = findViewById(R.id.translate)
        val translation: TextView = findViewById(R.id.translation)

        val spotServerIcon: ImageView = findViewById(R.id.topMenuSpotServerIcon)
        val spotServerConnectionStatusWarning: TextView = findViewById(R.id.spotServerConnectionStatusWarning)
    }

}
