/*
 * Renders one student row in a RecyclerView list: nickname or name, avatar or default icon, a
 * connection-status dot, an update badge, a warning icon and a status line whose text, colour and
 * left margin follow the student's state. bind sets every view from the Student, and avatarsLoaded
 * re-runs bind with the avatar flag set. updateClientEvent refreshes only the badge, margin,
 * status dot and status text, leaving title and avatar untouched. Connection state is read from
 * the date of the student's clientEvent via DeviceData.isStillConnected.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup.studentslist.list

import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.tools.Languages
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SpotHttpServerInstance
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.user.CurrentPlaceEvent
import de.dortevo.university.mobile.languageapplication.ui.studentgroup.Student
import de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserver.connecteddevices.devices.list.DeviceData
import de.dortevo.university.mobile.languageapplication.ui.util.dateToString
import de.dortevo.university.mobile.languageapplication.ui.util.getTimeAgo

class StudentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Views are looked up once when the holder is created and reused for every student bound to
     * it.
     */
    private val iconImageView: ImageView = view.findViewById(R.id.iconImageView)
    private val statusImageView: ImageView = view.findViewById(R.id.status_iv)
    private val updateIndicator: ImageView = view.findViewById(R.id.update_indicator)
    private val warningIcon: ImageView = view.findViewById(R.id.warning_icon)
    private val title: TextView = view.findViewById(R.id.title)
    private val status: TextView = view.findViewById(R.id.status)

    fun bind(student: Student, avatarsLoaded: Boolean) {
        // An empty or null nickname falls back to the full name, so nickName "" shows
        // student.name.
        title.text = student.nickName.run { if (isNullOrEmpty()) student.name else this }
        if (student.avatar != null) {
            iconImageView.setImageBitmap(student.avatar)
        } else {
            iconImageView.setImageResource(R.drawable.ic_default_avatar)
        }
        iconImageView.setBackgroundColor(student.color)
        // The status dot appears only while a SpotHttpServerInstance is set; otherwise it is
        // hidden, so no connection state is shown.
        if (SpotHttpServerInstance.isSet()) {
            statusImageView.visibility = VISIBLE
            statusImageView.setImageResource(getStatusResourceId(student))
        } else {
            statusImageView.visibility = GONE
        }
        updateIndicator.visibility = if (student.isUpdatedNow) VISIBLE else GONE
        // Reset on each bind so a recycled holder does not keep the icon from a previous
        // failed-avatar row; only the avatar-failed branch below shows it again.
        warningIcon.visibility = GONE
        val params = status.layoutParams as ViewGroup.MarginLayoutParams
        // A narrow margin is used when the update badge or warning icon sits before the text, and
        // a double margin otherwise.
        params.leftMargin = status.context.resources.getDimensionPixelSize(
            if (student.isUpdatedNow || (avatarsLoaded && student.avatar == null)) {
                R.dimen.half_margin
            } else {
                R.dimen.double_margin
            }
        )
        status.layoutParams = params
        status.setTextColor(
            ContextCompat.getColor(
                status.context,
                if (student.isUpdatedNow) {
                    R.color.ak_primary_color
                } else {
                    R.color.ak_neutral_gray
                }
            )
        )

        // Branches are tried in order and the first match wins; a score event on a student who is
        // not updated now falls through to the client event branch.
        when {
            student.scoreLogCompleteEvent != null && student.isUpdatedNow -> {
                updateIndicator.setImageResource(R.drawable.ic_new_badge)
                with(student.scoreLogCompleteEvent!!) {
                    status.text = if (contentUnit?.title != null) {
                        // The score value is multiplied by 100 before formatting, so a value of
                        // 0.5 is passed as 50.
                        status.context.getString(R.string.student_group_new_update).format(
                            scoreLog.value * 100, contentUnit.title
                        )
                    } else {
                        status.context.getString(R.string.student_group_new_update_no_title)
                            .format(scoreLog.value * 100)
                    }
                }
            }
            student.clientEvent != null -> {
                student.clientEvent?.date?.let { lastActive ->
                    status.text = status.context
                        .getString(R.string.teacher_spot_connected_device_last_seen) +
                            " - " + lastActive.getTimeAgo(status.context)
                }
            }
            // The avatar flag is set but there is still no bitmap, which this row treats as a
            // failed load; the orange colour replaces the one set above.
            avatarsLoaded && student.avatar == null -> {
                status.setTextColor(ContextCompat.getColor(status.context, R.color.ak_warning_orange))
                status.text = status.context.getString(R.string.teacher_list_item_avatar_failed_to_load)
                warningIcon.visibility = VISIBLE
            }
            else -> {
                // With no event and no avatar problem, the status shows the student's
                // createdDataBatch formatted by dateToString.
                status.text = status.context
                    .getString(R.string.teacher_list_item_status)
                    .format(dateToString(student.createdDataBatch))
            }
        }
    }

    /**
     * Does a full re-bind with the flag set, so the failed-avatar branch and its margin can apply.
     */
    fun avatarsLoaded(student: Student) {
        bind(student, true)
    }

    /**
     * This is a partial refresh for a new client event. Unlike bind, the margin here depends only
     * on isUpdatedNow and ignores avatar loading.
     */
    fun updateClientEvent(student: Student) {
        updateIndicator.visibility = if (student.isUpdatedNow) VISIBLE else GONE
        val params = status.layoutParams as ViewGroup.MarginLayoutParams
        params.leftMargin = status.resources.getDimensionPixelSize(
            if (student.isUpdatedNow) R.dimen.half_margin else R.dimen.double_margin
        )
        status.layoutParams = params

        statusImageView.setImageResource(getStatusResourceId(student))
        // Place text is shown only when the event is a CurrentPlaceEvent whose date still counts
        // as connected. Otherwise the row falls back to last-seen text with a relative time.
        if (student.clientEvent is CurrentPlaceEvent &&
            DeviceData.isStillConnected((student.clientEvent as CurrentPlaceEvent).date)
        ) {
            // The shared layout params are passed along so index 17 can narrow the margin again.
            updateCurrentPlaceEvent(student, params)
        } else {
            status.setTextColor(
                ContextCompat.getColor(
                    status.context,
                    if (student.isUpdatedNow) {
                        R.color.ak_primary_color
                    } else {
                        R.color.ak_neutral_gray
                    }
                )
            )
            student.clientEvent?.date?.let { lastActive ->
                status.text = status.context
                    .getString(R.string.teacher_spot_connected_device_last_seen) +
                        " - " + lastActive.getTimeAgo(status.context)
            }
        }
    }

    private fun updateCurrentPlaceEvent(student: Student, params: ViewGroup.MarginLayoutParams) {
        with(student.clientEvent as CurrentPlaceEvent) {
            // The index decides how the title is labelled: 12, 14 and 15 get a string-resource
            // prefix, 13 is mapped through the language lookup, and 16 and 17 show the bare title.
            // Any other index leaves the text and colour unchanged.
            when (index) {
                12 -> {
                    status.setTextColor(ContextCompat.getColor(status.context, R.color.ak_primary_color))
                    status.text = "${status.context.getString(R.string.teacher_spot_connected_device_chapter)}: $title"
                }
                13 -> {
                    status.setTextColor(ContextCompat.getColor(status.context, R.color.ak_primary_color))
                    status.text = title.getReadableLang()
                }
                14 -> {
                    status.setTextColor(ContextCompat.getColor(status.context, R.color.ak_primary_color))
                    status.text = "${status.context.getString(R.string.teacher_spot_connected_device_level)}: $title"
                }
                15 -> {
                    status.setTextColor(ContextCompat.getColor(status.context, R.color.ak_primary_color))
                    status.text = "${status.context.getString(R.string.teacher_spot_connected_device_content)}: $title"
                }
                16 -> {
                    status.setTextColor(ContextCompat.getColor(status.context, R.color.ak_primary_color))
                    status.text = title
                }
                17 -> {
                    // Index 17 also turns the badge into a play icon and applies a narrow margin,
                    // overriding the margin set earlier in updateClientEvent.
                    updateIndicator.visibility = VISIBLE
                    updateIndicator.setImageResource(R.drawable.ic_play_24)
                    params.leftMargin = status.context.resources.getDimensionPixelSize(R.dimen.half_margin)
                    status.layoutParams = params
                    status.setTextColor(ContextCompat.getColor(status.context, R.color.ak_spot_ping_ok))
                    status.text = title
                }
            }
        }
    }

    /**
     * Strings that Languages.getPredefinedContentLanguage recognises are replaced by that
     * language's name message; any other string is returned unchanged.
     */
    private fun String.getReadableLang() =
        Languages.getPredefinedContentLanguage(this)?.let { it.name.message!! } ?: this

    /**
     * Picks one of three shapes: no client event gives not connected, an event whose date still
     * counts as connected gives connected, and any older event gives disconnected.
     */
    private fun getStatusResourceId(student: Student): Int {
        val clientEvent = student.clientEvent
        return if (clientEvent == null) {
            R.drawable.shape_device_not_connected
        } else {
            if (DeviceData.isStillConnected(clientEvent.date)) {
                R.drawable.shape_device_connected
            } else {
                R.drawable.shape_device_disconnected
            }
        }
    }
}
