/*
 * Callback that GridAdapter calls with the Downloadable whose row was tapped.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloadables.grid

import de.dortevo.university.mobile.languageapplication.data.entity.Downloadable

interface OnContentClickListener {
    fun onClickContent(content: Downloadable)
}
