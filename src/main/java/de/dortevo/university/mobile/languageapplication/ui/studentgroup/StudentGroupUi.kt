/*
 * Looks up the student group screen's views by id on first access and caches each one, so each
 * view is found only once per instance.
 */
package de.dortevo.university.mobile.languageapplication.ui.studentgroup

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.tabs.TabLayout

import de.dortevo.university.mobile.languageapplication.R

/**
 * Properties should be read only after the activity's layout is set, because a lookup that fails
 * then returns null and lazy keeps that null.
 */
internal class StudentGroupUi(activity: StudentGroupActivity) {
    /**
     * Inside these lazy blocks, the name activity refers to the constructor parameter, not to this
     * property, so every lookup runs on the StudentGroupActivity.
     */
    val activity by lazy { activity.findViewById<View>(R.id.activity) }
    val addButton by lazy { activity.findViewById<ExtendedFloatingActionButton>(R.id.add_button) }
    val appBar by lazy { activity.findViewById<AppBarLayout>(R.id.appBar) }
    val groupColorView by lazy { activity.findViewById<ImageView>(R.id.groupColorView) }
    val groupNameTextView by lazy { activity.findViewById<TextView>(R.id.groupNameTextView) }
    val loading by lazy { activity.findViewById<View>(R.id.loading) }
    val tabLayout by lazy { activity.findViewById<TabLayout>(R.id.tabLayout) }
    val viewPager by lazy { activity.findViewById<ViewPager2>(R.id.viewPager) }
}
