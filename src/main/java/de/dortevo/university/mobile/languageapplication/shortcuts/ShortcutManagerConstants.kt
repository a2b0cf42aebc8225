/*
 * Holds the deep-link base URL and one fixed shortcut id for each shortcut kind.
 */
package de.dortevo.university.mobile.languageapplication.shortcuts

object ShortcutManagerConstants {
    const val MAIN_URL = "https://learning.example"
    const val LAST_VISITED_CHAPTER = "last_visited_chapter"
    const val LAST_VISITED_CONTENT_UNIT = "last_visited_content_unit"
}
