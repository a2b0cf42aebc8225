package de.dortevo.university.mobile.languageapplication.data.tools

import android.content.Context
import androidx.core.content.ContextCompat
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext

/**
 * The colours and icons a group (creation batch) can take. The colours are read from the
 * resources once and kept until reset(); the first colour and IC_GROUP_FIN are the defaults.
 */
object CreationBatches {
    private val colorResources = listOf(
        R.color.ak_user_batch_light_blue,
        R.color.ak_user_batch_purple,
        R.color.ak_user_batch_lila_light,
        R.color.ak_user_batch_beige,
        R.color.ak_user_batch_light_brown,
        R.color.ak_user_batch_light_orange,
        R.color.ak_user_batch_dark_orange,
        R.color.ak_user_batch_dark_red
    )

    private var colors: List<Int>? = null

    @get:JvmName("defaultColorValue")
    val defaultColor: Int
        get() = getDefaultColor()

    @get:JvmName("defaultIconValue")
    val defaultIcon: GroupIcons
        get() = getDefaultIcon()

    @JvmStatic
    fun getColors(context: Context): List<Int> =
        colors ?: colorResources.map { ContextCompat.getColor(context, it) }.also { colors = it }

    @JvmStatic
    @JvmOverloads
    fun getDefaultColor(context: Context = ApplicationContext.getInstance()): Int = getColors(context).first()

    @JvmStatic
    fun getDefaultIcon(): GroupIcons = GroupIcons.IC_GROUP_FIN

    @JvmStatic
    fun getIcons(): List<GroupIcons> = GroupIcons.entries

    @JvmStatic
    fun reset() {
        colors = null
    }
}
