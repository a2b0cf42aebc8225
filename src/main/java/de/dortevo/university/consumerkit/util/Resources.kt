package de.dortevo.university.consumerkit.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.annotation.IntegerRes
import androidx.annotation.RawRes

/**
 * Reads an integer resource, e.g. an animation duration in ms, as Long.
 */
fun getIntegerLong(context: Context, @IntegerRes id: Int): Long {
    return context.resources.getInteger(id).toLong()
}

/**
 * android.resource:// URI of a raw resource, as the media players take it.
 */
fun getRawResourceUri(context: Context, @RawRes id: Int): Uri {
    return Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/$id")
}
