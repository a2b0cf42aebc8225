/*
 * Supplies a ViewPager2 with four pre-built wizard pages: welcome, flush local files, partial sync
 * and finish. initialize must run before the pager asks for items, since getItemCount is zero
 * until then. Page changes go through onPage with the target index, and the last page reports
 * through onFinish. File items assigned to partialSyncFiles are published on a BehaviorSubject
 * that the partial sync page subscribes to.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermanagedevices.fileslist

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

import de.dortevo.university.mobile.languageapplication.ui.common.OnItemListener
import de.dortevo.university.mobile.languageapplication.ui.common.OnLatterAction
import de.dortevo.university.mobile.languageapplication.ui.teachermanagedevices.TeacherManageDevicesViewModel

import io.reactivex.rxjava3.subjects.BehaviorSubject

class WizardStateAdapter : FragmentStateAdapter {

  /**
   * Each assignment is re-published, so the partial sync page receives the latest list even if it
   * subscribes later.
   */
  var partialSyncFiles: ArrayList<FileItem> = arrayListOf()
    set(value) {
      field = value
      partialSyncFilesBehaviour.onNext(value)
    }

  private val partialSyncFilesBehaviour = BehaviorSubject.create<List<FileItem>>()
  private val fragments = arrayListOf<Fragment>()

  constructor(fragment: Fragment) : super(fragment)
  constructor(fragmentActivity: FragmentActivity) : super(fragmentActivity)
  constructor(fragmentManager: FragmentManager, lifecycle: Lifecycle) : super(
    fragmentManager,
    lifecycle
  )

  override fun getItemCount(): Int = fragments.size

  /**
   * Returns the instance built in initialize instead of a new fragment, so that page keeps the
   * callbacks and subject it was given.
   */
  override fun createFragment(position: Int): Fragment = fragments[position]

  fun initialize(
    viewModel: TeacherManageDevicesViewModel,
    onPage: OnItemListener<Int>,
    onFinish: OnItemListener<Boolean>
  ) {
    // List position equals page index. Welcome and flush have no previous action; partial sync
    // goes back to index 1 and forward to 3; finish goes back to 2.
    fragments.addAll(
      listOf(
        WelcomeFragment().initialize(
          viewModel,
          previous = null,
          next = OnLatterAction { onPage.onItem(1) }
        ),
        FlushLocalFilesFragment().initialize(
          viewModel,
          previous = null,
          next = OnLatterAction { onPage.onItem(2) }
        ),
        PartialSyncFragment().initialize(
          partialSyncFilesBehaviour,
          viewModel,
          previous = OnLatterAction { onPage.onItem(1) },
          next = OnLatterAction { onPage.onItem(3) }
        ),
        FinishFragment().initialize(
          viewModel,
          previous = OnLatterAction { onPage.onItem(2) },
          next = OnLatterAction { onFinish.onItem(true) }
        )
      )
    )
  }

}
