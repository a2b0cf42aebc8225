/*
 * Shows a searchable, single-column list of languages in a bottom sheet and asks for confirmation
 * before passing a picked index to LanguageViewModel. The view model drives the sheet through
 * streams. Languages fill the adapter, selected and unselected indices toggle checkmarks, search
 * and searching mirror the query and the clear button, and next supplies the activity class to
 * open. When the state stream emits "complete", the sheet redirects to that class, so next must
 * have emitted before then or reading the lateinit field throws. onStart expands the sheet and
 * sizes it to a fraction of the screen height.
 */
package de.dortevo.university.mobile.languageapplication.ui.language

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Language
import de.dortevo.university.mobile.languageapplication.ui.BaseBottomSheetDialogFragment
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.language.list.LanguageAdapterCallbacks
import de.dortevo.university.mobile.languageapplication.ui.language.list.LanguageListAdapter
import de.dortevo.university.mobile.languageapplication.ui.util.startCleanRedirect
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread

class LanguageBottomSheet : BaseBottomSheetDialogFragment(), LanguageAdapterCallbacks {
    /**
     * Assigned only by the viewModel.next subscription and read only when the state stream reports
     * "complete".
     */
    lateinit var nextActivity: Class<out AppCompatActivity>
    val languageAdapter = LanguageListAdapter()
    override val viewModelClass: Class<LanguageViewModel> = LanguageViewModel::class.java
    /**
     * Resolved lazily on first access by casting the base class's view model, so the cast fails if
     * that instance is not a LanguageViewModel.
     */
    override val viewModel: LanguageViewModel by lazy { super.viewModel as LanguageViewModel }
    /**
     * Each view is looked up on first access through requireView, so these must not be touched
     * before onCreateView has returned its layout.
     */
    private val ui = object {
        val clear: ImageButton by lazy { requireView().findViewById(R.id.clear) }
        val icon: ImageView by lazy { requireView().findViewById(R.id.icon) }
        val recyclerView: RecyclerView by lazy { requireView().findViewById(R.id.recycler_view) }
        val search: EditText by lazy { requireView().findViewById(R.id.search) }
        val chosenLanguage: TextView by lazy { requireView().findViewById(R.id.chosenLanguage) }
        val emptyView: TextView by lazy { requireView().findViewById(R.id.empty_view) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.bottom_sheet_language, container, false)
    }

    override fun initialized() {
        super.initialized()
        viewModel.initialize()
    }

    override fun initializeUi() {
        ui.recyclerView.apply {
            adapter = languageAdapter
            // A span count of 1 makes the grid lay items out as a plain vertical list.
            layoutManager = GridLayoutManager(requireContext(), 1)
        }
    }

    override fun initializeListeners() {
        // Only states accepted by States.shallThrottle reach the handler, and only "complete"
        // triggers any action.
        subscription(viewModel.state
            .filter { States.shallThrottle(it) }
            .subscribeUiThread(this) {
                when (it) {
                    "complete" -> (activity as AppCompatActivity).startCleanRedirect(nextActivity)
                }
            }
        )
        subscription(viewModel.languages.subscribeUiThread(this) {
                languageAdapter.setContentItems(it)
                // The empty view replaces the list only when both conditions hold; an empty list
                // with blank empty-view text keeps the list visible.
                if (it.isEmpty() && (ui.emptyView.text.isNotEmpty())) {
                    ui.recyclerView.visibility = View.GONE
                    ui.emptyView.visibility = View.VISIBLE
                }else{
                    ui.recyclerView.visibility = View.VISIBLE
                    ui.emptyView.visibility = View.GONE
                }
            }
        )
        subscription(viewModel.selected.subscribeUiThread(this) {
                // The index refers to the adapter's current items, so getItem below needs it to be
                // within their range.
                languageAdapter.setItemChecked(it,true)
                ui.recyclerView.smoothScrollToPosition(it)
                ui.chosenLanguage.text=languageAdapter.getItem(it).name
            }
        )
        subscription(viewModel.unselected.subscribeUiThread(this) {
                languageAdapter.setItemChecked(it,false)
            }
        )
        subscription(viewModel.search.subscribeUiThread(this) {
                // setText fires the TextWatcher registered below, which sends the same text back
                // to viewModel.search.
                ui.search.setText(it)
            }
        )
        subscription(viewModel.searching.subscribeUiThread(this) {
                if (it){
                    ui.clear.visibility = View.VISIBLE
                }else{
                    ui.clear.visibility = View.GONE
                }
            }
        )
        // Subscribed without subscribeUiThread because it only stores a class reference and
        // touches no views.
        subscription(viewModel.next
            .subscribe {
                nextActivity = it
            }
        )
        // A tap does not select the language directly; it opens the confirmation dialog with the
        // tapped index.
        languageAdapter.setOnClickListener(object : LanguageAdapterCallbacks {
            override fun onLanguageClick(language: Language, index: Int) {
                showLanguageChangeDialog(index)
            }
        })
        ui.clear.setOnClickListener {
            viewModel.clear()
        }
        ui.search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Sends the field's whole current text to the view model on every edit, including
                // edits made by setText.
                viewModel.search(ui.search.text.toString())
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })
    }

    override fun onStart() {
        super.onStart()
        setBottomSheetBehaviour()
    }

    private fun setBottomSheetBehaviour() {
        // The fragment's root view sits inside the dialog's sheet container, which is the view
        // carrying the BottomSheetBehavior.
        val bottomSheetBehavior = BottomSheetBehavior.from(requireView().parent as View)
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        bottomSheetBehavior.isHideable = true
        val screenHeight = resources.displayMetrics.heightPixels
        val typedValue = TypedValue()
        resources.getValue(R.dimen.ak_bottom_sheet_ui_language, typedValue, true)
        val heightRatio = typedValue.float
        // The ratio comes from a float dimen resource; for example, a 2000 px screen with a ratio
        // of 0.8 gives a 1600 px sheet.
        val bottomSheetHeight = (screenHeight * heightRatio).toInt()
        val layoutParams = requireView().layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.height = bottomSheetHeight
        requireView().layoutParams = layoutParams
        dialog?.setCanceledOnTouchOutside(true)
    }
    /**
     * Opens a modal confirmation dialog; only the okay button forwards the index to the view
     * model, and both buttons close the dialog.
     */
    fun showLanguageChangeDialog(index: Int) {
        // Inflate the custom layout for the dialog
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_language_confirm, null)
        // Create the AlertDialog
        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .setCancelable(false) // Prevent dismiss on outside touch or back press
            .create()


        val gradientDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(ContextCompat.getColor(requireContext(), R.color.ak_white)) // Set background color
            // The value is in raw pixels, so the visible rounding varies with screen density.
            cornerRadius = 20f // Set corner radius in pixels
        }
        dialog.window?.setBackgroundDrawable(gradientDrawable)
        val btnOkay = dialogView.findViewById<Button>(R.id.btn_okay)
        val btnCancel = dialogView.findViewById<Button>(R.id.btn_cancel)

        btnOkay.setOnClickListener {
            // Uses the index captured when the dialog was opened, not a position read again from
            // the list.
            viewModel.onItemClickListener(index)
            dialog.dismiss()
        }

        btnCancel.setOnClickListener {
            dialog.dismiss() // User canceled the action
        }

        dialog.show()
    }

    override fun onLanguageClick(language: Language, index: Int) {
        
    }
    companion object {
        const val BOTTOM_SHEET_TAG = "LanguageBottomSheet"
        /**
         * Only stores the bundle as fragment arguments; nextActivity is still filled later from
         * the view model.
         */
        fun newInstance(bundle: Bundle) = LanguageBottomSheet().apply {
            arguments = bundle
        }
    }
}
