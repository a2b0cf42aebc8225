/*
 * Adjusts an item of an Android menu found by id: one function retints the item's icon with a
 * color resource, the other shows or hides the item.
 */
package de.dortevo.university.mobile.languageapplication.ui.util

import android.content.Context
import android.view.Menu

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

fun changeMenuIconTint(context: Context, menu: Menu, menuId: Int, @ColorRes color: Int) {
    val item = menu.findItem(menuId)
    // Throws if the menu has no item with menuId or if that item has no icon.
    val drawable = item.icon!!
    val wrappedDrawable = DrawableCompat.wrap(drawable)
    DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(context, color))
    item.icon = wrappedDrawable
}

fun Menu.setMenuItemVisibility(menuId: Int, isVisible: Boolean) {
    val item = this.findItem(menuId)
    item.isVisible = isVisible
}
