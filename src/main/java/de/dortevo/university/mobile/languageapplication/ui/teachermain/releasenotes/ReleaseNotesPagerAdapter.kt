/*
 * Pages through a fixed list of release notes in a ViewPager2, one fragment per note, with as many
 * pages as notes. Each page's fragment is built on demand and gets its note through initialize.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermain.releasenotes

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import de.dortevo.university.mobile.languageapplication.data.entity.ReleaseNote

class ReleaseNotesPagerAdapter(
    fragmentActivity: FragmentActivity,
    private val dataSource: List<ReleaseNote>
) : FragmentStateAdapter(fragmentActivity) {

    override fun getItemCount(): Int = dataSource.size

    override fun createFragment(position: Int): Fragment {
        return ReleaseNotesFragment().initialize(dataSource[position])
    }
}
