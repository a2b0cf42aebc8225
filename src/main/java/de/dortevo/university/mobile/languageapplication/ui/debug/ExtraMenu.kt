package de.dortevo.university.mobile.languageapplication.ui.debug

/**
 * A menu attached to an activity; clear releases whatever it holds.
 */
interface ExtraMenu {

    fun clear()
}
