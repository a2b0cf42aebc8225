/*
 * Fragment that shows a network name in its body text, whether the name arrives before or after
 * the view is inflated.
 */
package de.dortevo.university.mobile.languageapplication.ui.splashscreen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import de.dortevo.university.mobile.languageapplication.R

/**
 * Shows the name of the spot network the device is connected to.
 */
class ConnectedToSpotNetwork : Fragment() {

    private lateinit var layoutView: View
    /**
     * Holds a name passed in before the view exists; empty means nothing is pending, so an empty
     * name given that early is never shown.
     */
    private var pendingName: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_connected_to_spot_network, container, false).also {
            layoutView = it
            // Replays the name that arrived before inflation, now that layoutView is set.
            if (pendingName.isNotEmpty()) initialize(pendingName)
        }
    }

    fun initialize(network: String) {
        // Writes to the view once it exists and otherwise only stores the name for onCreateView to
        // apply.
        if (::layoutView.isInitialized) {
            layoutView.findViewById<TextView>(R.id.body).text = network
        } else pendingName = network
    }
}
