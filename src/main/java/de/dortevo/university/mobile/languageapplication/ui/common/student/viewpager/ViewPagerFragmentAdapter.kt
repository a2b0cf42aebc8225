/*
 * Serves a list of fragments to a ViewPager2 in the order they were added.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.student.viewpager

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class ViewPagerFragmentAdapter(activity: AppCompatActivity) : FragmentStateAdapter(activity) {

    private val dataList = ArrayList<Fragment>()

    fun getItem(position: Int): Fragment = dataList[position]

    /**
     * Adds the fragment without a change notification, so the pager sees only the fragments
     * present when it reads the count.
     */
    fun addFragment(fragment: Fragment) {
        dataList.add(fragment)
    }

    override fun getItemCount(): Int = dataList.size

    override fun createFragment(position: Int): Fragment = dataList[position]
}
