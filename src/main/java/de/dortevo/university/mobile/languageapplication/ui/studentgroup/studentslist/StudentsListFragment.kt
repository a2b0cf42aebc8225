/*
 * Shows a student group's members in a searchable list backed by StudentAdapter. Search text goes,
 * lowercased, to the StudentGroupViewModel obtained through getActivityViewModel. Student data
 * reaches the list only through public methods such as setListData, updateItem and onUserUpdated,
 * and each one hands its data to the adapter. The text watcher is attached in onResume and removed
 * in onPause, so edits made while paused send no query. A tap opens a profile, a long press opens
 * the nickname dialog, and a tap on the background or the Done key hides the keyboard.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup.studentslist

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Nickname
import de.dortevo.university.mobile.languageapplication.spot.httpserver.event.ClientEvent
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.score.ScoreLogCompleteEvent
import de.dortevo.university.mobile.languageapplication.ui.BaseFragment
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.Student
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.StudentGroupViewModel
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.studentslist.list.StudentAdapter
import de.dortevo.university.mobile.languageapplication.ui.studentprofile.changenickname.NicknameChangeFragment
import de.dortevo.university.mobile.languageapplication.ui.util.hideSoftKeyboard

import java.util.Locale

class StudentsListFragment : BaseFragment() {

    /**
     * Reads -1 when there are no arguments or no id. The setter replaces the whole arguments
     * bundle, so any other argument stored earlier is lost.
     */
    private var intentGroupId: Long
        get() = arguments?.getLong("studentGroup", -1) ?: -1
        set(value) { arguments = Bundle().apply { putLong("studentGroup", value) } }

    /**
     * Search and profile requests go to this view model rather than to this fragment's own
     * viewModel.
     */
    private val parentViewModel by lazy {
        getActivityViewModel(StudentGroupViewModel::class.java)
    }

    /**
     * The lazy delegate keeps one adapter for the life of the fragment, and initializeUi attaches
     * it to each newly created RecyclerView.
     */
    private val studentAdapter by lazy { StudentAdapter() }

    override val viewModelClass = StudentListViewModel::class.java
    override val viewModel by lazy { super.viewModel as StudentListViewModel }

    /**
     * Each read looks the view up in the current fragment view, so it is null while that view is
     * absent.
     */
    private val ui = object {
        val searchEditText get() = view?.findViewById<EditText>(R.id.searchEditText)
        val rootView get() = view?.findViewById<ConstraintLayout>(R.id.root_view)
        val clearSearchImageView get() = view?.findViewById<ImageView>(R.id.clearSearchImageView)
        val recyclerView get() = view?.findViewById<RecyclerView>(R.id.recyclerView)
        val emptySearchMessageText get() = view?.findViewById<TextView>(R.id.emptySearchMessageText)
    }

    private val searchTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        // Reads the text from the view rather than from s. An empty box hides the clear icon and
        // sends an empty query. Typing "Ab" sends "ab".
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            ui.clearSearchImageView?.visibility =
                if (ui.searchEditText?.text?.isNotEmpty() == true) View.VISIBLE else View.GONE
            parentViewModel.searchUser(ui.searchEditText?.text.toString().lowercase(Locale.getDefault()))
        }

        override fun afterTextChanged(s: Editable) {}
    }

    companion object {
        fun create(intentGroupId: Long): StudentsListFragment =
            StudentsListFragment().apply {
                this.intentGroupId = intentGroupId
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_student_list, container, false)
    }

    override fun onDestroyView() {
        (ui.recyclerView?.adapter as? StudentAdapter)?.clearDisposables()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // Rebinds every visible row when the screen returns, so changes made while it was paused
        // show up.
        ui.recyclerView?.adapter?.notifyDataSetChanged()
        // Pairs with the removal in onPause, so one resume adds the watcher only once.
        ui.searchEditText?.addTextChangedListener(searchTextWatcher)
    }

    override fun onPause() {
        super.onPause()
        ui.searchEditText?.removeTextChangedListener(searchTextWatcher)
    }

    override fun initializeUi() {
        ui.recyclerView?.adapter = studentAdapter
        ui.recyclerView?.isNestedScrollingEnabled = true
    }

    override fun initializeListeners() {
        // Hides the keyboard before the profile is opened for the tapped student.
        studentAdapter.clickListener = {
            ui.searchEditText?.hideSoftKeyboard()
            parentViewModel.openProfile(it)
        }

        studentAdapter.longClickListener = { student: Student ->
            ui.searchEditText?.hideSoftKeyboard()
            NicknameChangeFragment.create(intentGroupId, student.userId, student.nickName ?: "")
                .show(childFragmentManager, "nicknameChangeFragmentTag")
        }

        ui.clearSearchImageView?.setOnClickListener {
            ui.searchEditText?.text?.clear()
        }

        // Returning true consumes Done, so its default handling does not run. Any other action
        // returns false and keeps its normal behaviour.
        ui.searchEditText?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        // Only ACTION_DOWN is consumed. It hides the keyboard and drops focus when the background
        // is touched, and performClick reports the touch as a click to accessibility services.
        ui.rootView?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    hideKeyboard()
                    v.performClick()
                    return true
                }
                return false
            }
        })
    }

    fun updateItem(it: Student) {
        studentAdapter.updateItem(it)
    }

    fun onNicknameChanged(nickname: Nickname) {
        studentAdapter.onNicknameChanged(nickname)
    }

    /**
     * An empty list never reaches showItems. The adapter keeps its previous rows, but the
     * RecyclerView is hidden behind the empty message until a non-empty list arrives.
     */
    fun setListData(it: List<Student>) {
        if (it.isEmpty()) {
            ui.emptySearchMessageText?.visibility = View.VISIBLE
            ui.recyclerView?.visibility = View.GONE
            return
        }

        ui.emptySearchMessageText?.visibility = View.GONE
        ui.recyclerView?.visibility = View.VISIBLE
        studentAdapter.showItems(it)
    }

    /**
     * Overloaded by event type. This version and the ClientEvent version only forward the event to
     * the adapter.
     */
    fun onUserUpdated(scoreLogCompleteEvent: ScoreLogCompleteEvent) {
        studentAdapter.onUserUpdated(scoreLogCompleteEvent)
    }

    fun onUserUpdated(clientEvent: ClientEvent) {
        studentAdapter.onUserUpdated(clientEvent)
    }

    fun avatarsLoaded() {
        studentAdapter.avatarsLoaded()
    }

    private fun hideKeyboard() {
        ui.searchEditText?.hideSoftKeyboard()

        // Toggling focusability drops the focus from the currently focused view
        activity?.currentFocus?.let {
            it.isFocusableInTouchMode = false
            it.isFocusable = false
            // Setting both flags back to true lets the view take focus again on the next tap.
            it.isFocusableInTouchMode = true
            it.isFocusable = true
        }
    }
}
