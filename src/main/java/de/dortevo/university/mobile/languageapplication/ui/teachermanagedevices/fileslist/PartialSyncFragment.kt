/*
 * Shows a wizard page that lists file items, lets the user pick which ones to send, and passes
 * each selection to the view model. Items arrive either from the BehaviorSubject subscribed in
 * onCreate or from the one-argument initialize. Both paths load the adapter, refresh allFiles and
 * run the pending action. onCreateView sets that action only while no items are loaded, so the
 * page stays in its loading state until data comes. The four-argument initialize must run before
 * onCreate, because the subject it sets is lateinit.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermanagedevices.fileslist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.data.tools.Assets
import de.dortevo.university.mobile.languageapplication.ui.common.OnLatterAction
import de.dortevo.university.mobile.languageapplication.ui.teachermanagedevices.TeacherManageDevicesViewModel

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.BehaviorSubject

import java.io.File
import de.dortevo.university.mobile.languageapplication.ui.common.OnItemListener

class PartialSyncFragment : WizardFragment() {

  /**
   * Set only by the four-argument initialize; if it is still unset when onCreate runs, accessing
   * it throws UninitializedPropertyAccessException.
   */
  private lateinit var partialSyncFilesBehaviour: BehaviorSubject<List<FileItem>>
  /**
   * Set by onCreateView only when the list is still empty, and cleared in onDestroyView so that a
   * later emission does not touch views from a destroyed layout.
   */
  private var pendingPartialSyncFilesAction: OnLatterAction? = null
  private val compositeDisposable = CompositeDisposable()
  private val fileItemsListAdapter: FileItemsListAdapter by lazy { FileItemsListAdapter() }
  private var partialSyncFiles: ArrayList<FileItem> = arrayListOf()
  /**
   * Cached from the adapter after each load, so the click listener can tell whether every file is
   * selected.
   */
  private var allFiles: List<File> = listOf()

  fun initialize(
    partialSyncFilesBehaviour: BehaviorSubject<List<FileItem>>,
    viewModel: TeacherManageDevicesViewModel,
    previous: OnLatterAction?,
    next: OnLatterAction?
  ): PartialSyncFragment {
    this.partialSyncFilesBehaviour = partialSyncFilesBehaviour
    this.viewModel = viewModel
    this.previous = previous
    this.next = next
    return this
  }

  /**
   * Feeds items without the subject, using the same steps as the subscription but keeping the
   * caller's list rather than a copy.
   */
  fun initialize(partialSyncFiles: ArrayList<FileItem>) {
    this.partialSyncFiles = partialSyncFiles
    fileItemsListAdapter.setChanged(partialSyncFiles)
    allFiles = fileItemsListAdapter.getAllFiles()
    pendingPartialSyncFilesAction?.perform()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A BehaviorSubject replays its latest list to a new subscriber, so items published before
    // onCreate are delivered right away.
    compositeDisposable.add(
      partialSyncFilesBehaviour.subscribe {
        fileItemsListAdapter.setChanged(it)
        partialSyncFiles = ArrayList(it)
        allFiles = fileItemsListAdapter.getAllFiles()
        pendingPartialSyncFilesAction?.perform()
      }
    )
  }

  override fun onDestroy() {
    super.onDestroy()
    compositeDisposable.clear()
  }

  override fun onDestroyView() {
    pendingPartialSyncFilesAction = null
    // The lazy adapter outlives the view, so its listener is replaced with a no-op to drop
    // references to this layout's views.
    fileItemsListAdapter.onItemClickListener = OnItemListener { }
    view?.findViewById<RecyclerView>(R.id.localFilesRecyclerView)?.adapter = null
    super.onDestroyView()
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
  ): View {
    val root = inflater.inflate(R.layout.layout_teacher_manage_devices_partial_sync, container, false)

    val acceptBoxSendAllContent = root.findViewById<SwitchCompat>(R.id.acceptBoxSendAllContent)
    val loading = root.findViewById<ProgressBar>(R.id.loading)
    val statusTextView = root.findViewById<TextView>(R.id.statusTextView)
    val disclaimerTextView = root.findViewById<TextView>(R.id.disclaimerTextView)
    val localFilesRecyclerView = root.findViewById<RecyclerView>(R.id.localFilesRecyclerView)
    val nextButton = root.findViewById<Button>(R.id.nextButton)
    val previousButton = root.findViewById<Button>(R.id.previousButton)

    // Receives the current selection of files. Example: three of three files sized 1000, 2000 and
    // 500 bytes give the count 3 and a total of 3500 bytes, and the switch is set to checked.
    fileItemsListAdapter.onItemClickListener = OnItemListener {
      it as List<File>
      val template = getString(R.string.teacher_manage_devices_wizard_partial_sync_status)
      val size = it.sumOf { it.length() }
      val statusText = String.format(template, it.size, Assets.humanReadableFileSize(size))
      statusTextView.text = statusText
      viewModel!!.setContentZipFiles(it)
      // Validizing sendAll based on click list
      acceptBoxSendAllContent.isChecked = it.size == allFiles.size
    }

    localFilesRecyclerView.adapter = fileItemsListAdapter
    localFilesRecyclerView.addItemDecoration(
      DividerItemDecoration(
        root.context,
        DividerItemDecoration.VERTICAL
      )
    )

    // Tells a user touch apart from a programmatic isChecked change, so that the click listener
    // setting the switch does not trigger markAll again.
    var switchDirty = false
    // Returning true makes change animations reuse the same ViewHolder, so toggling an item
    // updates it in place.
    localFilesRecyclerView.itemAnimator = object : DefaultItemAnimator() {
      override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean {
        return true
      }
    }

    // Returning false leaves the touch unconsumed, so the switch still toggles normally after the
    // flag is set.
    acceptBoxSendAllContent.setOnTouchListener { _, _ ->
      switchDirty = true
      false
    }

    acceptBoxSendAllContent.setOnCheckedChangeListener { buttonView, isChecked ->
      if (switchDirty) {
        switchDirty = false
        // Selects or clears every item, which in turn reaches the click listener and the view
        // model.
        fileItemsListAdapter.markAll(isChecked)
      }
    }

    nextButton.setOnClickListener {
      next?.perform()
    }

    previousButton.setOnClickListener {
      previous?.perform()
    }

    // Send-all cannot be used until there is at least one item to mark.
    acceptBoxSendAllContent.isEnabled = partialSyncFiles.size > 0

    // An empty list means the data has not arrived yet, so the loading bar shows and the rest of
    // the setup waits for the pending action.
    if (partialSyncFiles.size == 0) {
      loading.visibility = View.VISIBLE
      pendingPartialSyncFilesAction = OnLatterAction {
        acceptBoxSendAllContent.isEnabled = partialSyncFiles.size > 0
        loading.visibility = View.GONE
        // A switch that is already checked, for example after its state is restored, is applied to
        // the newly loaded items.
        if (acceptBoxSendAllContent.isChecked) {
          fileItemsListAdapter.markAll(acceptBoxSendAllContent.isChecked)
        }
      }
    } else {
      pendingPartialSyncFilesAction = null
      if (acceptBoxSendAllContent.isChecked) {
        fileItemsListAdapter.markAll(acceptBoxSendAllContent.isChecked)
      }
    }

    return root
  }
}
