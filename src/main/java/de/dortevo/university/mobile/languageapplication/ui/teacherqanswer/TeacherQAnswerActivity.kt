/*
 * Builds a help screen of four question-and-answer rows taken from string resources, below a
 * toolbar that shows only a back button. initializeUi sets up the toolbar and inflates each pair
 * as an expandable row appended to a vertical container. initializeListeners sends the toolbar's
 * back button through the back dispatcher, where a single callback finishes the activity. Each row
 * keeps its own toggle state in its views: tapping the question or the arrow shows or hides the
 * answer and flips the arrow.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherqanswer

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.teacher.TeacherSpotServerController

class TeacherQAnswerActivity : BaseActivity() {
    override val layoutResource = R.layout.activity_teacher_q_answer
    override val viewModelClass = TeacherQAnswerViewModel::class.java
    /**
     * Narrows the base view model by cast, so a view model of another type fails with a
     * ClassCastException on first access.
     */
    override val viewModel: TeacherQAnswerViewModel by lazy { super.viewModel as TeacherQAnswerViewModel }
    override val toolbar: Toolbar by lazy { findViewById(R.id.topMenu) as Toolbar }
    override val toolbarController: TeacherSpotServerController by lazy { super.toolbarController as TeacherSpotServerController }

    /**
     * The lazy lookups run on first use and are then cached, so they must not be touched before
     * the layout is set, or the non-null casts fail.
     */
    private val ui = object {
        val titleText: TextView by lazy { findViewById(R.id.titleText) as TextView }
        val questionLayout: LinearLayout by lazy { findViewById(R.id.questionLayout) as LinearLayout }
    }

    override fun initializeUi() {
        with(toolbarController) {
            label = getString(R.string.teacher_list_batches)
            backVisible = true
            languageVisible = false
            profileVisible = false
            settingsVisible = false
            helpVisible = false
        }

        // Rows appear in the order added, so q0 sits at the top and q3 at the bottom.
        addQA(
            getString(R.string.teacher_list_batches_faq_q0),
            getString(R.string.teacher_list_batches_faq_a0)
        )
        addQA(
            getString(R.string.teacher_list_batches_faq_q1),
            getString(R.string.teacher_list_batches_faq_a1)
        )
        addQA(
            getString(R.string.teacher_list_batches_faq_q2),
            getString(R.string.teacher_list_batches_faq_a2)
        )
        addQA(
            getString(R.string.teacher_list_batches_faq_q3),
            getString(R.string.teacher_list_batches_faq_a3)
        )
    }

    override fun initializeListeners() {
        // Routing through the dispatcher makes the toolbar button and system back run the same
        // callback.
        toolbarController.backListener = {
            onBackPressedDispatcher.onBackPressed()
        }

        // The callback is enabled from the start and is tied to this activity's lifecycle.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })
    }

    private fun addQA(question: String, answer: String) {
        // Passing the parent with attachToRoot false gives the row that parent's layout params
        // without adding it yet.
        val view = LayoutInflater.from(this).inflate(
            R.layout.layout_q_a_expandable,
            ui.questionLayout,
            false
        )

        val questionTextView = view.findViewById<TextView>(R.id.questionTextView)
        val expandIcon = view.findViewById<ImageView>(R.id.expandIcon)
        val answerTextView = view.findViewById<TextView>(R.id.answerTextView)

        questionTextView.text = question
        answerTextView.text = answer

        // Rotation keeps growing by 180 per tap (180, 360, 540) and is never reset, so the arrow
        // flips once for each visibility change.
        expandIcon.setOnClickListener {
            // Rotate arrow icon
            expandIcon.rotation += 180f

            // Toggle answer visibility
            answerTextView.visibility =
                if (answerTextView.visibility == android.view.View.VISIBLE) {
                    android.view.View.GONE
                } else {
                    android.view.View.VISIBLE
                }
        }

        // Same toggle as the icon, so either tap keeps the arrow and answer in step; a change to
        // one handler must be copied to the other.
        questionTextView.setOnClickListener {
            // Rotate arrow icon
            expandIcon.rotation += 180f

            // Toggle answer visibility
            answerTextView.visibility =
                if (answerTextView.visibility == android.view.View.VISIBLE) {
                    android.view.View.GONE
                } else {
                    android.view.View.VISIBLE
                }
        }

        // Each call appends one row after its listeners are in place.
        ui.questionLayout.addView(view)
    }
}
