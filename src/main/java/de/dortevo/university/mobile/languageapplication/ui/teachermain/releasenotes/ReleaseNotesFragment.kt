/*
 * Shows one release note page. The note's title, description and image are stored as resource
 * names and looked up by name when the view is created. The note is kept only in a field, so a
 * fragment made without initialize has a null note and gets empty text.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermain.releasenotes

import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.ReleaseNote

class ReleaseNotesFragment : Fragment() {
    private var releaseNote: ReleaseNote? = null

    /**
     * Returns this so that creating and setting up the fragment fit in one expression, as the
     * pager adapter does.
     */
    fun initialize(releaseNote: ReleaseNote): ReleaseNotesFragment {
        this.releaseNote = releaseNote
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.layout_release_note_common, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val releaseNoteTitle = view.findViewById<TextView>(R.id.releaseNoteTitle)
        val releaseNoteDescription = view.findViewById<TextView>(R.id.releaseNoteDescription)
        val releaseNoteImage = view.findViewById<ImageView>(R.id.releaseNoteImage)

        try {
            // getIdentifier returns 0 for an unknown name, or for the empty name used when the
            // note is null. getString(0) then throws NotFoundException, which the catch turns into
            // empty text.
            releaseNoteTitle.text = getString(
                resources.getIdentifier(
                    releaseNote?.title ?: "",
                    "string",
                    view.context.packageName
                )
            )
        } catch (e: Resources.NotFoundException) {
            releaseNoteTitle.text = getString(R.string.empty_string)
        }

        try {
            releaseNoteDescription.text = getString(
                resources.getIdentifier(
                    releaseNote?.description ?: "",
                    "string",
                    view.context.packageName
                )
            )
        } catch (e: Resources.NotFoundException) {
            releaseNoteDescription.text = getString(R.string.empty_string)
        }

        // A NotFoundException while setting the drawable is ignored, so a bad image name leaves
        // the title and description in place.
        try {
            releaseNoteImage.setImageResource(
                resources.getIdentifier(
                    this.releaseNote?.imageResource ?: "",
                    "drawable",
                    view.context.packageName
                )
            )
        } catch (e: Resources.NotFoundException) {
        }


    }
}
