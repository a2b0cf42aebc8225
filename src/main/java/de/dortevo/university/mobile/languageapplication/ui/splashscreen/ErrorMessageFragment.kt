/*
 * Error screen that shows the "message" argument and offers a retry button that starts the splash
 * screen again. A hidden gesture of tapping the error icon three times opens the crash list.
 */
package de.dortevo.university.mobile.languageapplication.ui.splashscreen

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.common.IntentParameters
import de.dortevo.university.mobile.languageapplication.ui.debug.crashlist.CrashListActivity

/**
 * Shown if something went wrong and there might be some user action to resolve the issue.
 */
class ErrorMessageFragment : Fragment() {

    /**
     * requireArguments throws if the fragment was created without an arguments bundle; a bundle
     * lacking "message" just leaves the text empty.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Taps on the error icon; the third one opens the crash list
        var clickCount = 0
        return inflater.inflate(R.layout.fragment_error_message, container, false).also { layout ->
            layout.findViewById<TextView>(R.id.message).text = requireArguments().getString("message", "")
            layout.findViewById<Button>(R.id.retry).setOnClickListener {
                // The intent is built and started inside apply, and its flags are replaced with
                // the shared back-stack constant.
                Intent(context, SplashScreenActivity::class.java).apply {
                    flags = IntentParameters.CLEAR_BACK_STACK
                    // activity is null while the fragment is detached, and then the tap does
                    // nothing.
                    activity?.startActivity(this)
                }
            }
            layout.findViewById<ImageView>(R.id.errorIcon).setOnClickListener {
                // clickCount belongs to this onCreateView call, so it starts again at zero
                // whenever the view is recreated.
                clickCount += 1
                // Only the exact third tap launches the list; a fourth or later tap skips it
                // because the test is equality.
                if (clickCount == 3) {
                    activity?.startActivity(Intent(activity, CrashListActivity::class.java))
                }
            }
        }
    }
}
