/*
 * Adds TabLayout helpers that build tabs from a custom layout with text and an optional icon. They
 * also set edge and inner margins on the tab views, and keep tab selection and a ViewPager2 in
 * step while reporting the selected index.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.tablayout

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout

import de.dortevo.university.mobile.languageapplication.R

fun TabLayout.addCustomTab(text: String, @DrawableRes icon: Int? = null) {
    prepareCustomTab(icon).apply {
        first.text = text
        addTab(second)
    }
}

fun TabLayout.addCustomTab(@StringRes text: Int, @DrawableRes icon: Int? = null) {
    prepareCustomTab(icon).apply {
        first.setText(text)
        addTab(second)
    }
}

/**
 * Inflates the tab layout without attaching it and returns its text view together with the new
 * tab, so each public overload can set the text its own way before adding the tab.
 */
private fun TabLayout.prepareCustomTab(@DrawableRes icon: Int? = null): Pair<TextView, TabLayout.Tab> {
    val tabView = LayoutInflater.from(context).inflate(R.layout.layout_tab_layout_item, this, false)
    val imageView = tabView.findViewById<ImageView>(R.id.imageView)
    val textView = tabView.findViewById<TextView>(R.id.textView)
    val tab = newTab().setCustomView(tabView)

    if (icon == null) {
        imageView.visibility = View.GONE
    } else {
        imageView.setImageResource(icon)
    }

    return Pair(textView, tab)
}

fun TabLayout.addMarginBetweenTabs() {

    val betweenTabMargin16 = resources.getDimensionPixelSize(R.dimen.global_spacing_16)
    val defaultMargin = resources.getDimensionPixelSize(R.dimen.default_margin)

    for (i in 0 until tabCount) {
        // Reads tab views as children of the TabLayout's first child, in tab order.
        val tab = (getChildAt(0) as ViewGroup).getChildAt(i)
        val layoutParams = tab.layoutParams as ViewGroup.MarginLayoutParams
        // Outer edges get the global_spacing_16 size and inner sides get default_margin. With
        // three tabs, tab 0 gets it on the left and tab 2 on the right; a single tab gets it on
        // both sides.
        layoutParams.setMargins(
            if (i == 0) betweenTabMargin16 else defaultMargin,
            0,
            if (i == tabCount - 1) betweenTabMargin16 else defaultMargin,
            0
        )
        tab.requestLayout()
    }
}

fun TabLayout.attachViewpager(pager: ViewPager2? = null, onTabChanged: ((index: Int) -> Unit)? = null) {
    addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            pager?.setCurrentItem(tab.position)
            // Without a pager, the tab listener reports the index itself. With a pager, the report
            // comes from onPageSelected, so it is not sent twice.
            if (pager == null) onTabChanged?.invoke(tab.position)
        }

        override fun onTabUnselected(tab: TabLayout.Tab) { }
        override fun onTabReselected(tab: TabLayout.Tab) { }
    })

    pager?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            onTabChanged?.invoke(position)
            selectTab(getTabAt(position))
        }
    })
}
