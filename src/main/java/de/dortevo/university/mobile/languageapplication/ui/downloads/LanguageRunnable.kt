/*
 * Stores the emitted language string on the activity, passes it to the list adapter, then lets the
 * activity refresh its languages.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads

class LanguageRunnable(private val value: Any, private val downloadsActivity: DownloadsActivity) :
    Runnable {
    override fun run() {
        val language = value as String
        downloadsActivity.language = language
        downloadsActivity.downloadsListAdapter.setLanguage(language)
        downloadsActivity.setLanguages()
    }
}
