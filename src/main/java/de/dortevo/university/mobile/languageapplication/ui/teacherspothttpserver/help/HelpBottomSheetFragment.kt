/*
 * A help bottom sheet that shows two joined help strings in one text view, with the second string
 * made into a tappable link. Tapping the link calls onLinkClicked on the host, which must
 * implement HelpBottomSheetCallback, and then closes the sheet. onAttach checks the host and
 * stores it as the callback, and onDetach clears it, so the callback is only reached while the
 * fragment is attached. On start the sheet is fully expanded and its width capped at 0.7 of the
 * larger screen side.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.help

import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetBehavior

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.BaseBottomSheetDialogFragment

class HelpBottomSheetFragment : BaseBottomSheetDialogFragment() {
    private var callbacks: HelpBottomSheetCallback? = null
    override val viewModelClass: Class<HelpViewModel> = HelpViewModel::class.java

    override val viewModel: HelpViewModel by lazy {
        super.viewModel as HelpViewModel
    }

    /**
     * infoTextView is looked up in the fragment's view on first access, and that result is kept
     * for all later reads.
     */
    private val ui = object {
        val infoTextView: TextView? by lazy {
            this@HelpBottomSheetFragment.view?.findViewById(R.id.info)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.bottom_sheet_spot_server_help, container, false)

    override fun onStart() {
        super.onStart()
        setBottomSheetBehaviour()
    }

    override fun initializeUi() {
        // Both strings are joined with a space, so the link text ends the shown text.
        var text =
            getString(R.string.teacher_spot_help_info) +
                " " +
                getString(R.string.teacher_spot_help_info_custom_sharing)
        // Nothing is set when the fragment has no view yet.
        view?.let { view ->
            val clickable = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    callbacks?.onLinkClicked()
                    dismiss()
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Keeps the link colour from the app's primary colour with no underline,
                    // instead of the default link style.
                    ds.isUnderlineText = false
                    ds.color = ContextCompat.getColor(view.context, R.color.ak_primary_color)
                }
            }
            val spannableString = SpannableStringBuilder(text)
            // The link range is found by searching for the sharing string inside the joined text.
            val startIndexOfLink = text.indexOf(getString(R.string.teacher_spot_help_info_custom_sharing))
            // The span covers exactly the sharing string; EXCLUSIVE_EXCLUSIVE keeps text inserted
            // at either edge out of the link.
            spannableString.setSpan(
                clickable,
                startIndexOfLink,
                startIndexOfLink + getString(R.string.teacher_spot_help_info_custom_sharing).length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            ui.infoTextView?.setText(spannableString)
            // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
            ui.infoTextView?.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    private fun setBottomSheetBehaviour() {
        // The sheet's behaviour is attached to the parent container of this fragment's view, not
        // to the view itself.
        val bottomSheet: View = requireView().parent as View
        val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(bottomSheet)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        val dimensions = resources.displayMetrics
        // The larger side is used either way, e.g. 1080 by 2340 pixels gives 2340.
        val realWidth = if (dimensions.widthPixels > dimensions.heightPixels) {
            dimensions.widthPixels
        } else {
            dimensions.heightPixels
            // in landscape mode, width and height are switched
        }
        // With 2340 pixels as the larger side, maxWidth is 2340 times 0.7, which is 1638 pixels.
        behavior.maxWidth = ((realWidth) * bottomSheetMaxWidthToHeightRatio).toInt()
    }

    override fun initializeListeners() {
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement the callback, or attaching fails with a
        // RuntimeException.
        if (context !is HelpBottomSheetCallback) {
            throw RuntimeException("$context must implement HelpBottomSheetCallback")
        }
        callbacks = context
    }

    override fun onDetach() {
        super.onDetach()
        callbacks = null
    }

    interface HelpBottomSheetCallback {
        fun onLinkClicked()
    }

    companion object {
        private const val bottomSheetMaxWidthToHeightRatio = 0.7
    }
}
