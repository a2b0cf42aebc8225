/*
 * A fragment that only inflates its layout; it holds no state or logic.
 */
package de.dortevo.university.mobile.languageapplication.ui.splashscreen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import de.dortevo.university.mobile.languageapplication.R

/**
 * Shown while the splash screen prepares the app.
 */
class LoadingFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_loading, container, false)
    }
}
