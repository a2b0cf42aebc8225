/*
 * Shows a teacher screen where a user count and an organization are entered and passed to the view
 * model to create a batch of users. When creation completes, the screen opens the batch PDF in an
 * external viewer, then redirects onward. The activity mostly reacts to view-model streams. String
 * states drive the views. Other streams supply the next activity class, the redirect extras and
 * the created batch, which are stored in fields and read later by redirect(), complete() and the
 * PDF step. While generation runs, back navigation and the top menu are blocked.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachercreateusers

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.textfield.TextInputEditText

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.CreationUserBatch
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.common.maintopmenu.TeacherMainTopMenuFragment
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect

import java.io.Serializable
import java.util.HashMap
import java.util.concurrent.TimeUnit

class TeacherCreateUsersActivity : BaseActivity() {
    override val layoutResource: Int = R.layout.activity_teacher_create_users

    /**
     * Every view is looked up when this object is constructed, so it must be built only after the
     * layout exists; initialize() does this, and all later access through ui relies on it.
     */
    inner class UIObjects {
        val activity: View = findViewById(R.id.activity)

        val topMenu = supportFragmentManager.findFragmentById(R.id.topMenu) as TeacherMainTopMenuFragment

        val count: TextInputEditText = findViewById(R.id.count)

        val createUsers: Button = findViewById(R.id.createUsers)

        val createUsersLayout: RelativeLayout = findViewById(R.id.createUsersLayout)

        val loading: ProgressBar = findViewById(R.id.loading)

        val lottieAnimation: LottieAnimationView = findViewById(R.id.lottieAnimation)

        val organization: TextInputEditText = findViewById(R.id.organization)
    }

    override val viewModelClass: Class<TeacherCreateUsersViewModel> = TeacherCreateUsersViewModel::class.java

    internal lateinit var ui: UIObjects

    /**
     * Lazy, so the cast of the base view model happens on first use rather than at construction.
     */
    override val viewModel: TeacherCreateUsersViewModel by lazy {
        super.viewModel as TeacherCreateUsersViewModel
    }

    /**
     * Filled from viewModel.creationUserBatch; the "complete" branch dereferences it with !!, so
     * the batch must have been emitted before that state arrives.
     */
    internal var creationUserBatch: CreationUserBatch? = null

    /**
     * Set to true on "generating" and back to false only on "error"; onBackPressed reads it to
     * block leaving mid-generation.
     */
    internal var generating: Boolean = false

    /**
     * Lateinit: redirect() and complete() throw if viewModel.next has not emitted before they run.
     */
    private lateinit var nextActivity: Class<out AppCompatActivity>

    /**
     * Extras copied into the redirect intent, then replaced by an empty map so they are used for
     * one redirect only.
     */
    private var redirectParameters: Map<String, Serializable> = HashMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel.initialize()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, returnIntent: Intent?) {

        super.onActivityResult(requestCode, resultCode, returnIntent)
        // Request code 1 matches the startActivityForResult call for the PDF viewer; the result
        // code is ignored, so any return from the viewer leads to complete().
        if (requestCode == 1) { //PDF Viewer started
            complete()
        }
    }

    override fun onBackPressed() {

        // Instead of leaving, shows a short toast while users are being generated.
        if (generating) {
            Toast.makeText(
                applicationContext,
                getString(R.string.teacher_create_users_generating_in_progress),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            super.onBackPressed()
        }
    }

    override fun initialize() {
        super.initialize()

        ui = UIObjects()
    }

    override fun initializeUi() {
        // Shows back, marks the profile entry and sets finish-on-profile on the top menu; ui must
        // already exist, so initialize() has to run first.
        ui.topMenu.showBack()

        ui.topMenu.markProfile()
        ui.topMenu.setFinishOnProfile(true)
    }

    @Suppress("ComplexMethod")
    override fun initializeListeners() {

        // Only states accepted by States.shallThrottle reach this subscription, and throttleFirst
        // keeps the first one in each 500 ms window, e.g. two "redirect" states 200 ms apart start
        // the next screen once.
        viewModel.state.filter {
            States.shallThrottle(it)
        }.throttleFirst(500, TimeUnit.MILLISECONDS).subscribe {
            when (it) {
                "redirect" -> redirect()

                "complete" -> runOnUiThread {
                    ui.loading.visibility = View.GONE
                    ui.count.isEnabled = false
                    ui.organization.isEnabled = false

                    // Waits 1500 ms before opening the PDF; the isFinishing check skips the viewer
                    // if the activity is already closing by then.
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (!isFinishing) {
                            // The content URI is built from the batch's creation id, e.g. id 42
                            // gives .../files/user.batches/42.pdf.
                            creationUserBatch!!.let { creationUserBatch ->
                                val uri = Uri.parse("content://de.dortevo.university.mobile.languageapplication/files/user.batches/${creationUserBatch.creationBatch.id}.pdf")
                                val intent = Intent(Intent.ACTION_VIEW)

                                // Lets the viewer app read the content URI it receives.
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                intent.setDataAndType(uri, "application/pdf")

                                // A null result means no installed app handles PDFs, so a warning
                                // is shown instead of starting an activity that could not be
                                // found.
                                if (intent.resolveActivity(packageManager) != null) {
                                    @Suppress("DEPRECATION")
                                    startActivityForResult(intent, 1)
                                } else {
                                    onScreenInformation.warning(ui.activity, getString(R.string.document_pdf_viewer_not_found))
                                }
                            }
                        }
                    }, 1500)
                }
            }
        }.let {
            subscription(it)
        }

        // States not accepted by States.shallThrottle are handled here without throttling.
        viewModel.state.filter {
            !States.shallThrottle(it)
        }.subscribe {

            when (it) {
                "error" -> runOnUiThread {
                    ui.loading.visibility = View.GONE
                    ui.lottieAnimation.visibility = View.GONE
                    ui.count.isEnabled = true
                    ui.organization.isEnabled = true

                    // After an error the flag is cleared and the top menu re-enabled, so back
                    // navigation works again.
                    generating = false
                    ui.topMenu.enable()
                }

                "loading" -> runOnUiThread {
                    ui.loading.visibility = View.VISIBLE
                    ui.count.isEnabled = false
                    ui.organization.isEnabled = false
                }

                "ready" -> runOnUiThread {
                    ui.loading.visibility = View.GONE
                    ui.count.isEnabled = true
                    ui.organization.isEnabled = true
                }

                "generating" -> runOnUiThread {
                    ui.lottieAnimation.visibility = View.VISIBLE
                    ui.createUsersLayout.visibility = View.GONE

                    generating = true

                    ui.topMenu.disable()
                }
            }
        }.also {
            subscription(it)
        }

        viewModel.next.subscribe {
            nextActivity = it
        }.let {
            subscription(it)
        }

        viewModel.redirectParameters.subscribe {
            redirectParameters = it
        }.let {
            subscription(it)
        }

        // Only recolors the button between primary and disabled colors; the click listener still
        // calls createUsers in both cases.
        viewModel.canCreate.subscribe {
            runOnUiThread {
                if (it) {
                    ui.createUsers.setTextColor(ContextCompat.getColor(applicationContext, R.color.ak_primary_font_color))
                    ui.createUsers.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.ak_primary_color))
                } else {
                    ui.createUsers.setTextColor(ContextCompat.getColor(applicationContext, R.color.ak_disabled_font_color))
                    ui.createUsers.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.ak_disabled_background_color))
                }
            }
        }.let {
            subscription(it)
        }

        viewModel.creationUserBatch.subscribe {
            creationUserBatch = it
        }.let {
            subscription(it)
        }

        // Only the "count" focus request is handled; other values are ignored.
        viewModel.focus.subscribe {
            when (it) {
                "count" -> runOnUiThread {
                    ui.count.requestFocus()
                }
            }
        }.let {
            subscription(it)
        }

        // Each edit sends the whole current text, not just the changed part, to viewModel.count.
        ui.count.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                viewModel.count("${ui.count.text}")
            }

            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
        })

        ui.organization.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                viewModel.organization("${ui.organization.text}")
            }

            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
        })

        ui.createUsers.setOnClickListener {
            // Passes the raw text of both fields; checking the values is up to the view model.
            viewModel.createUsers("${ui.count.text}", "${ui.organization.text}")
        }
    }

    private fun complete() {
        // Runs when the PDF viewer returns, via onActivityResult.
        this.startCleanRedirect(nextActivity)
    }

    internal fun redirect() {
        // Builds an explicit intent for the stored next activity and copies each redirect
        // parameter into it as an extra.
        val intent = Intent().apply {
            setClass(applicationContext, nextActivity)

            redirectParameters.forEach {
                putExtra(it.key, it.value)
            }

            // Cleared inside apply after the copy, so the extras already in this intent are kept
            // but a later redirect starts with none.
            redirectParameters = HashMap()
        }

        startActivity(intent)
        // Replaces the default transition with a fade in and fade out.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
}
