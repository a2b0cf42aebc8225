/*
 * Grid item with no data; as a plain class, each instance equals only itself.
 */
package de.dortevo.university.mobile.languageapplication.ui.chapter.grid

class Empty : DisplayableItem
