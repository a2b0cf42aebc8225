/*
 * Builds Android launcher shortcuts that reopen the last visited chapter or content unit through a
 * deep link under MAIN_URL. Each public method builds a URL, puts the labels, an icon and a rank
 * into ShortcutData, and hands both to createShortcut. createShortcut pushes a dynamic shortcut
 * under a fixed id for its kind, so a newer visit of the same kind replaces the older shortcut.
 */
package de.dortevo.university.mobile.languageapplication.shortcuts

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri

import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.shortcuts.ShortcutManagerConstants.LAST_VISITED_CHAPTER
import de.dortevo.university.mobile.languageapplication.shortcuts.ShortcutManagerConstants.LAST_VISITED_CONTENT_UNIT
import de.dortevo.university.mobile.languageapplication.shortcuts.ShortcutManagerConstants.MAIN_URL
import de.dortevo.university.mobile.qrcode.BitmapUtil

class ShortcutCreator(private val context: Context) {

    /**
     * Uses the chapter title for both labels and rank 1, so this shortcut sorts ahead of the
     * content-unit shortcut at rank 2.
     */
    fun createChapterShortcut(subject: Subject, chapter: Chapter, chapterBitmap: Bitmap?) {
        val url = createLaunchUrlForChapter(subject, chapter)
        val shortcutData = createShortcutData(
            chapter.title,
            chapter.title,
            chapterBitmap,
            1
        )

        createShortcut(shortcutData, url, LAST_VISITED_CHAPTER)
    }

    fun createContentUnitShortcut(
        contentUnit: ContentUnit,
        subject: Subject?,
        contentUnitImageBitmap: Bitmap?
    ) {
        val url = createLaunchUrlForContentUnit(contentUnit, subject)
        val shortcutData = createShortcutData(
            contentUnit.title,
            contentUnit.title,
            contentUnitImageBitmap,
            2
        )

        createShortcut(shortcutData, url, LAST_VISITED_CONTENT_UNIT)
    }

    /**
     * For language en, subject 3, chapter 7, method M and unit 12 this gives
     * .../subjects/en/3/units/locations/7/method/M/contentUnits/12/12/content.
     */
    private fun createLaunchUrlForContentUnit(
        contentUnit: ContentUnit,
        subject: Subject?
    ) = "$MAIN_URL/subjects/${subject?.language}/${subject?.id}/units/" +
            "locations/${contentUnit.chapterId}/method/${contentUnit.method}/" +
            "contentUnits/${contentUnit.id}/${contentUnit.id}/content"

    companion object {
        @JvmStatic
        fun createLaunchUrlForPersonalCoach(subject: Subject, chapter: Chapter) =
            "$MAIN_URL/subjects/${subject.language}/${subject.id}/" +
                    "units/locations/${chapter.id}/talkingDolphin"
    }

    private fun createLaunchUrlForChapter(
        subject: Subject,
        chapter: Chapter
    ) = "$MAIN_URL/subjects/${subject.language}/${subject.id}/units/" +
            "locations/${chapter.id}"

    private fun createShortcutData(
        shortLabel: String,
        longLabel: String,
        shortcutBitmap: Bitmap?,
        rank: Int
    ): ShortcutData {

        // A bitmap is rounded with half its width, e.g. 64 for a 128-pixel-wide image; without a
        // bitmap the ic_dolphin_avatar drawable is used.
        val icon = if (shortcutBitmap != null) {
            IconCompat.createWithBitmap(
                BitmapUtil.roundedCornerBitmap(
                    shortcutBitmap,
                    shortcutBitmap.width / 2
                )
            )
        } else{
            IconCompat.createWithResource(context, R.drawable.ic_dolphin_avatar)
        }

        return ShortcutData(
            shortLabel,
            longLabel,
            icon,
            rank
        )
    }

    /**
     * After a clear, the push below leaves only the new shortcut among this app's dynamic
     * shortcuts.
     */
    private fun createShortcut(shortcutData: ShortcutData, launchUrl: String, shortcutId: String) {
        val dynamicShortcuts = ShortcutManagerCompat.getDynamicShortcuts(
            context
        )

        // Clear all existing dynamic shortcuts once there are more than two
        if (dynamicShortcuts.size > 2) {
            ShortcutManagerCompat.removeDynamicShortcuts(context, dynamicShortcuts.map { it.id })

        }

        val shortcut = ShortcutInfoCompat.Builder(context, shortcutId)
            .setShortLabel(shortcutData.shortLabel)
            .setLongLabel(shortcutData.longLabel)
            .setIcon(shortcutData.icon)
            .setIntent(Intent(Intent.ACTION_VIEW, Uri.parse(launchUrl)))
            .setRank(shortcutData.rank)
            .build()

        // pushDynamicShortcut updates an existing shortcut with the same id rather than adding a
        // second one.
        ShortcutManagerCompat.pushDynamicShortcut(context, shortcut)
    }
}
