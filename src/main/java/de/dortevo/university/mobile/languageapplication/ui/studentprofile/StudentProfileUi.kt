/*
 * Provides the profile screen's views to StudentProfileActivity by id. Each findViewById runs once
 * on first access and the result is cached, so the views must not be touched before the activity's
 * layout is set.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentprofile

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import de.dortevo.university.mobile.languageapplication.R

/**
 * Number of pages ViewPager2 keeps alive on each side of the current one.
 */
const val OFFSCREEN_PAGE_LIMIT_DEFAULT = 1

internal class StudentProfileUi(activity: StudentProfileActivity) {
    val viewPager by lazy<ViewPager2> {
        activity.findViewById(R.id.view_pager)
    }
    val tabLayout by lazy<TabLayout> {
        activity.findViewById(R.id.tab_layout)
    }
    val loading by lazy {
        activity.findViewById<View>(R.id.loading)
    }
    val titleTextView by lazy {
        activity.findViewById<TextView>(R.id.titleTextView)
    }
    val subtitleTextView by lazy {
        activity.findViewById<TextView>(R.id.subtitleTextView)
    }
    val iconImageView by lazy {
        activity.findViewById<ImageView>(R.id.iconImageView)
    }
}
