/*
 * Shows the daily messages for the current subject in a RecyclerView and closes itself on a tap,
 * on back or when the list is empty. initializeListeners subscribes to the view-model streams: the
 * state stream drives the spinner and redirects, while next, subject and updatesAvailable are only
 * cached in fields. bindMessages and redirect read those cached fields later, so their values must
 * arrive before messagesSubject emits or "redirect" is signalled. A main-looper handler holds the
 * delayed auto-close, and onDestroy clears it.
 */
package de.dortevo.university.mobile.languageapplication.ui.dailymessage

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Message
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.DividerItemDecoration
import de.dortevo.university.mobile.languageapplication.ui.common.OnItemListener
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.util.overrideTransition
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import java.util.concurrent.TimeUnit

class DailyMessageActivity : BaseActivity() {

    override val layoutResource = R.layout.activity_daily_message
    override val viewModelClass = DailyMessageViewModel::class.java
    /**
     * Reuses the view model held by BaseActivity, cast to the type named in viewModelClass.
     */
    override val viewModel: DailyMessageViewModel by lazy { super.viewModel as DailyMessageViewModel }
    private var subject: Subject? = null
    private var updatesAvailable: Boolean = false

    private lateinit var ui: UIObjects
    /**
     * Lateinit, so a "redirect" state that arrives before next has emitted throws when redirect
     * reads it.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>
    private val handler = Handler(Looper.getMainLooper())

    override fun initializeViewModel() {
        viewModel.initialize()
    }

    override fun initialize() {
        super.initialize()
        // UIObjects looks up its views while it is constructed, so the layout must already be
        // inflated here.
        ui = UIObjects()
    }

    override fun initializeUi() {}

    override fun onDestroy() {
        // Drops the pending auto-close so it cannot run against a destroyed activity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun initializeListeners() {
        // Only states accepted by States.shallThrottle reach this point, and throttleFirst keeps
        // the first one in each 500 ms window, so repeated "redirect" signals within that window
        // start the next activity once.
        subscription(
            viewModel.state
                .filter { States.shallThrottle(it) }
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribeUiThread(this) {
                    if (it == "redirect") {
                        redirect()
                    }
                }
        )
        // Unthrottled view of the same stream that maps state strings to spinner visibility; any
        // other string is ignored.
        subscription(
            viewModel.state
                .subscribeUiThread(this) {
                    when (it) {
                        "loading" -> loading()
                        "ready" -> ready()
                        "error" -> {
                            error()
                        }
                    }
                }
        )
        subscription(
            viewModel.next
                .subscribeUiThread(this) {
                    nextActivity = it
                }
        )
        subscription(
            viewModel.subject
                .subscribeUiThread(this) {
                    subject = it
                }
        )
        subscription(
            viewModel.updatesAvailable
                .subscribeUiThread(this) {
                    updatesAvailable = it
                }
        )
        subscription(
            viewModel.messagesSubject
                .subscribeUiThread(this) {
                    bindMessages(
                        it,
                        subject?.language?.lowercase(),
                        subject?.index
                    )
                }
        )
        ui.apply {
            toolbarBack?.setOnClickListener {
                onBackPressedDispatcher.onBackPressed()
            }
            // A tap anywhere on the root layout also closes the screen.
            activityMessageLayout.setOnClickListener {
                onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    private fun bindMessages(messages: MutableList<Message>, language: String?, index: Int?) {
        // Prepends an entry with id 0 to the caller's list. The click check below relies on it
        // sitting at position 0.
        if (updatesAvailable) {
            val title = getString(R.string.predefined_messages_updates_available_title)
            val message = getString(R.string.predefined_messages_updates_available_body)
            messages.add(0, Message(0L, title, message, null))
        }
        ui.messageRecyclerView.adapter = MessagesAdapter(
            messages,
            language ?: "en",
            index ?: 0,
            OnItemListener<Int> {
                // Only the prepended update entry starts downloads. With updatesAvailable false, a
                // tap on position 0 does nothing.
                if (it == 0 && updatesAvailable)
                    viewModel.downloads()
            },
            OnItemListener<Int> {
                onBackPressedDispatcher.onBackPressed()
            }
        )
        val drawable =
            ContextCompat.getDrawable(
                this,
                R.drawable.layer_shape_recyclerview_divider
            )
        val divider = DividerItemDecoration(drawable!!, false, false)
        ui.messageRecyclerView.addItemDecoration(
            divider
        )
        // Checked after the insert, so when updates are available the list always has at least one
        // entry and this branch is skipped.
        if (messages.size == 0) {
            Toast.makeText(
                applicationContext,
                getString(R.string.daily_message_no_messages),
                Toast.LENGTH_SHORT
            ).show()
            handler.postDelayed({
                // Skipped if the activity is already finishing within the 3 seconds, so back is
                // not pressed twice.
                if (!isFinishing)
                    onBackPressedDispatcher.onBackPressed()
            }, 3000L)
        }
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
     * Starts the last class emitted by viewModel.next with a fade. This activity is not finished,
     * so it stays on the back stack.
     */
    private fun redirect() {
        val intent = Intent()
        intent.setClass(
            applicationContext,
            nextActivity
        )
        startActivity(intent)
        overrideTransition(
            enterAnim = R.anim.fade_in,
            exitAnim = R.anim.fade_out
        )
    }

    private inner class UIObjects {
        /**
         * Nullable and used with ?., so a layout without this id simply gets no back listener.
         */
        val toolbarBack = findViewById<ImageButton?>(R.id.toolbarBack)
        val activityMessageLayout: View = findViewById(R.id.activityMessageLayout)
        val messageRecyclerView: RecyclerView = findViewById(R.id.messageRecyclerView)
        val loading: ProgressBar = findViewById(R.id.loading)
    }
}
