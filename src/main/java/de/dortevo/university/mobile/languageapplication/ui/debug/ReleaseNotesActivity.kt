/*
 * Shows a release notes screen with one text view and a toolbar back button. It follows the same
 * initialize, initializeUi and initializeListeners split as the local messages screen.
 */
package de.dortevo.university.mobile.languageapplication.ui.debug

import android.widget.ImageButton
import android.widget.TextView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity

class ReleaseNotesActivity : BaseActivity() {

    override val layoutResource = R.layout.activity_release_notes

    override val viewModelClass = ReleaseNotesViewModel::class.java

    override val viewModel: ReleaseNotesViewModel get() = viewModelLazy.value

    private val viewModelLazy = lazy {
        super.viewModel as ReleaseNotesViewModel
    }

    private lateinit var ui: UIObjects

    override fun initialize() {
        super.initialize()

        ui = UIObjects()
    }

    override fun initializeUi() {
        // The receiver is an empty literal, so ifEmpty always supplies "not set" as the shown
        // text.
        ui.releaseText.text = "".ifEmpty { "not set" }
    }

    override fun initializeListeners() {
        ui.toolbarBack.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
    }

    /**
     * Both views are found once on construction, so UIObjects must be built after the layout is
     * set.
     */
    private inner class UIObjects {
        val releaseText: TextView = findViewById(R.id.releaseText)

        val toolbarBack: ImageButton = findViewById(R.id.toolbarBack)
    }
}
