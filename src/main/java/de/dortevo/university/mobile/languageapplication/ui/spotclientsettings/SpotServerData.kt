/*
 * Serializable description of one spot server; its Float status constants set the sort order in
 * the list, with lower values first.
 */
package de.dortevo.university.mobile.languageapplication.ui.spotclientsettings

import java.io.Serializable
import java.util.Date

data class SpotServerData(
    val name: String,
    val ip: String? = null,
    val features: String? = null,
    val options: String? = null,
    var lastSeen: Date? = null,
    var status: Float = STATUS_UNKNOWN
) : Serializable {

    /**
     * The half values 3.5 and 4.5 truncate to 3 and 4, so they sort together with online and
     * offline.
     */
    companion object {
        const val STATUS_CONNECTED = 1f
        const val STATUS_CONNECTING = 2f
        const val STATUS_NEARBY = 3.5f
        const val STATUS_ONLINE = 3f
        const val STATUS_CHECKING = 4.5f
        const val STATUS_OFFLINE = 4f
        const val STATUS_UNKNOWN = 5f
    }
}
