/*
 * Stores the emitted language list on the activity and in the list adapter, then calls
 * setLanguages, the same final step LanguageRunnable takes.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

import de.dortevo.university.mobile.languageapplication.data.entity.PredefinedContentLanguage

class LanguagesRunnable(private val value: Any, private val downloadsActivity: DownloadsActivity) :
    Runnable {
    override fun run() {
        val languages = value as List<PredefinedContentLanguage>
        downloadsActivity.languages = languages
        downloadsActivity.downloadsListAdapter.setLanguages(languages)
        downloadsActivity.setLanguages()
    }
}
