/*
 * Shows a bottom sheet where a student's nickname for a group batch is added or changed, and
 * reports the result to the hosting context. The companion factory sets the batch id, user id and
 * current nickname on the new instance. The confirm button or the keyboard's done action sends
 * these, with the typed text, to NicknameChangeModel.changeNickname. A success emission from the
 * model goes to the host callback and dismisses the sheet, while an "error" state reports a
 * failure.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentprofile.changenickname

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Nickname
import de.dortevo.university.mobile.languageapplication.ui.BaseBottomSheetDialogFragment
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread

class NicknameChangeFragment: BaseBottomSheetDialogFragment() {
    companion object {
        private const val BOTTOM_SHEET_WITH_HEIGHT_RATIO = 0.7

        /**
         * The values are held only in fields of this instance; if they are null when confirming,
         * changeNickname emits "error" instead of storing.
         */
        fun create(
            groupBatchId: Long,
            studentUserId: String,
            currentNickname: String
        ): NicknameChangeFragment {
            return NicknameChangeFragment().apply {
                this.groupBatchId = groupBatchId
                this.studentUserId = studentUserId
                this.currentNickname = currentNickname
            }
        }
    }

    private var groupBatchId: Long? = null
    private var studentUserId: String? = null
    private var currentNickname: String? = null

    internal var callbacks: NicknameChangeBottomSheetCallback? = null

    override val viewModelClass: Class<NicknameChangeModel>
        get() = NicknameChangeModel::class.java
    override val viewModel: NicknameChangeModel by lazy { super.viewModel as NicknameChangeModel }

    /**
     * Each view is looked up on first access and then cached, so reading one while view is still
     * null caches null for good.
     */
    private val ui = object {
        val title: TextView? by lazy { view?.findViewById<TextView?>(R.id.title) }
        val nicknameEditText: TextInputEditText? by lazy { view?.findViewById<TextInputEditText?>(R.id.nickNameEditText) }
        val nickNameEditTextLayout: TextInputLayout? by lazy { view?.findViewById<TextInputLayout?>(R.id.nickNameEditTextLayout) }
        val confirmButton: Button? by lazy { view?.findViewById<Button?>(R.id.confirmButton) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.DialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_sheet_add_change_nickname, container, false)
    }

    override fun onStart() {
        super.onStart()
        setBottomSheetBehaviour()
    }

    override fun initializeUi() {
        // A null or empty nickname picks the add title and leaves the field blank; otherwise the
        // change title is shown and the field is prefilled.
        if (currentNickname.isNullOrEmpty()) {
            ui.title?.text = getString(R.string.nickname_title_add_nickname)
        } else {
            ui.title?.text = getString(R.string.nickname_title_change_nickname)
            ui.nicknameEditText?.setText(currentNickname)
        }
    }

    override fun initializeListeners() {
        subscription(viewModel.nicknameChangeSuccess.subscribeUiThread(this) { nickname ->
            callbacks?.onNicknameChangeSuccess(nickname)
            dismiss()
        })

        // States for which States.shallThrottle is true are dropped; of the rest only "error" acts
        // here, because success is handled by the subscription above.
        subscription(viewModel.state.filter { !States.shallThrottle(it) }.subscribeUiThread(this) {
            when (it) {
                "error" -> {
                    callbacks?.onNicknameChangeFailed()
                }
            }
        })

        ui.confirmButton?.setOnClickListener {
            onConfirmClicked()
        }

        ui.nickNameEditTextLayout?.setEndIconOnClickListener {
            ui.nicknameEditText?.text?.clear()
        }

        ui.nicknameEditText?.setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView, i: Int, event: KeyEvent?): Boolean {
                // Only the done action confirms and consumes the event; returning false leaves
                // other actions to their default handling.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    onConfirmClicked()
                    return true
                }
                return false
            }
        })
    }

    private fun onConfirmClicked() {
        viewModel.changeNickname(groupBatchId, studentUserId, ui.nicknameEditText?.text.toString())
    }

    private fun setBottomSheetBehaviour() {
        // The behaviour is attached to the container wrapping this fragment's root, hence the
        // parent; STATE_EXPANDED opens the sheet fully.
        val bottomSheet = BottomSheetBehavior.from(requireView().parent as View)
        bottomSheet.state = BottomSheetBehavior.STATE_EXPANDED

        // Limit the sheet width to a fraction of the larger screen dimension
        val displayMetrics = resources.displayMetrics
        displayMetrics.apply {
            // For example, a 1080x2340 screen gives 2340 * 0.7 = 1638 pixels, and the same value
            // in either orientation.
            bottomSheet.maxWidth = ((if (widthPixels > heightPixels) widthPixels else heightPixels) * BOTTOM_SHEET_WITH_HEIGHT_RATIO).toInt()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context !is NicknameChangeBottomSheetCallback) {
            throw RuntimeException("$context must implement NicknameChangeBottomSheetCallback")
        }

        callbacks = context
    }

    override fun onDetach() {
        super.onDetach()

        // Callbacks are invoked with safe calls, so after detaching they become no-ops until the
        // next attach.
        callbacks = null
    }

    /**
     * Implemented by the hosting context, which onAttach enforces; success receives the Nickname
     * returned by the store call, and failure carries no detail.
     */
    interface NicknameChangeBottomSheetCallback {
        fun onNicknameChangeSuccess(nickname: Nickname)
        fun onNicknameChangeFailed()
    }
}
