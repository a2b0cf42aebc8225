/*
 * Pairs two nullable strings and compares them by value.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer

data class TabletTitleData(val method: String?, val activity: String?) {

}
