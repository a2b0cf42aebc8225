package de.dortevo.university.mobile.languageapplication.ui.splashscreen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import de.dortevo.university.mobile.languageapplication.R

/**
 * Shown while the local CDN is being invalidated and discovered again.
 */
class InvalidatingLocalCdnFragment : Fragment() {

    private lateinit var layoutView: View
    private var pendingProgress: String = ""
    private var pendingDiscovered: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_invalidating_local_cdn, container, false).also {
            layoutView = it
            // Replays calls made before the view existed. discovered runs after progress, so its
            // IP wins, because both write the same body text.
            if (pendingProgress.isNotEmpty()) progress(pendingProgress)
            if (pendingDiscovered.isNotEmpty()) discovered(pendingDiscovered)
        }
    }

    /**
     * Shows the progress.
     *
     * @param ip the IP address to show
     */
    fun progress(ip: String) {
        // Before the view exists, only the latest IP is kept.
        if (::layoutView.isInitialized) {
            layoutView.findViewById<TextView>(R.id.body).text = ip
        } else pendingProgress = ip
    }

    /**
     * Shows the discovered local CDN.
     *
     * @param ip the IP address of the discovered local CDN
     */
    fun discovered(ip: String) {
        if (::layoutView.isInitialized) {
            layoutView.findViewById<TextView>(R.id.body).text = ip
            layoutView.findViewById<TextView>(R.id.header).text =
                    requireContext().getString(R.string.splashscreen_discovered_local_cdn_header)
        } else pendingDiscovered = ip
    }

    /**
     * Shows that no local CDN was discovered.
     */
    fun notAvailable() {
        // Unlike progress and discovered, nothing is stored when the view does not exist yet. A
        // call made that early is lost.
        if (::layoutView.isInitialized) {
            // Clears the body so an IP shown earlier does not stay under the "not discovered"
            // header.
            layoutView.findViewById<TextView>(R.id.body).text = ""
            layoutView.findViewById<TextView>(R.id.header).text =
                    requireContext().getString(R.string.splashscreen_not_discovered_local_cdn_header)
        }
    }
}
