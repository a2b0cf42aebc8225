/*
 * Callback the grid invokes with the clicked tile's data.
 */
package de.dortevo.university.mobile.languageapplication.ui.monthlyrace.grid

interface OnContentClickListener {

    fun onClickContent(content: DownloadableTypeViewData)
}
