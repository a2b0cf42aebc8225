/*
 * Immutable holder for one map button's selector size, drawable and big-button flag.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect

data class MapButtonData(val selectorSize: Int,
                         val selectorDrawable: Int,
                         val isBigButton: Boolean)
