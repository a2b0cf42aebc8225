package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import de.dortevo.university.mobile.languageapplication.data.tools.GroupIcons

/**
 * A student group's header: label, colour and icon can be edited, pdfPath is null while the
 * group has no users.
 */
data class Group(
        val id: Long,
        var label: String,
        var color: Int,
        var icon: GroupIcons,
        val pdfPath: String?
)
