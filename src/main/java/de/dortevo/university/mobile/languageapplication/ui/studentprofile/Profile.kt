/*
 * Holds the fields shown for a student profile; the avatar Bitmap and nickName may be null.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentprofile

import android.graphics.Bitmap

data class Profile(
    val studentName: String,
    val groupName: String,
    val color: Int,
    val avatar: Bitmap?,
    val nickName: String?

)
