package de.dortevo.university.mobile.languageapplication.ui.debug

/**
 * A menu attached to an activity; show opens it, clear releases whatever it holds.
 */
interface ExtraMenu {

    fun show()

    fun clear()
}
