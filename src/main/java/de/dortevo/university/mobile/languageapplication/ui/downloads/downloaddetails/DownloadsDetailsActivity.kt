/*
 * Shows a screen whose body is a Compose list of download entries, each labelled by its item type
 * and showing a status; tapping an entry asks the view model to download that type. The view
 * model's string state stream drives a progress bar, with throttled states filtered out first.
 * Only "loading" shows the bar, while "ready", "error" and "fail" all hide it. The base class
 * hooks set up the view model, the toolbar and Compose content, and the state subscription.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads.downloaddetails

import android.view.View
import android.widget.ProgressBar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.compose.theme.AkWhite
import de.dortevo.university.mobile.languageapplication.ui.BaseActivity
import de.dortevo.university.mobile.languageapplication.ui.common.States
import de.dortevo.university.mobile.languageapplication.ui.util.subscribeUiThread
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.Toolbar
import de.dortevo.university.mobile.languageapplication.ui.widgets.toolbar.main.MainController

class DownloadsDetailsActivity : BaseActivity() {

    override val layoutResource: Int = R.layout.activity_download_details
    override val viewModelClass = DownloadsDetailsViewModel::class.java
    override val viewModel: DownloadsDetailsViewModel
            by lazy { super.viewModel as DownloadsDetailsViewModel }
    override val toolbar: Toolbar by lazy { findViewById<Toolbar>(R.id.topMenu) }

    override val toolbarController: MainController
            by lazy { super.toolbarController as MainController }

    /**
     * Groups the view lookups in an anonymous object, and each lazy runs findViewById only on
     * first use, after the layout has been set.
     */
    private val ui = object {
        val downloadDetailsComposeView: ComposeView by lazy { findViewById<ComposeView>(R.id.downloadDetailsComposeView) }
        val loading: ProgressBar by lazy { findViewById<ProgressBar>(R.id.loading_bar) }
    }

    override fun initializeViewModel() {
        viewModel.initialize()
    }

    override fun initializeUi() {
        toolbarController.run {
            label = getString(R.string.download_details_title)
            backVisible = true
            coinsVisible = false
            languageVisible = false
            profileVisible = false
        }

        // Hosts the Compose list inside the ComposeView from the XML layout, so the toolbar and
        // progress bar stay ordinary views.
        ui.downloadDetailsComposeView.setContent {
            DownloadDetailsComponent()
        }
    }

    override fun initializeListeners() {
        // Messages are plain strings, so a value other than the four matched ones falls into the
        // empty else branch and leaves the progress bar unchanged. The resulting subscription is
        // passed to subscription().
        viewModel
            .state
            // throttled states are not forwarded to the UI
            .filter { !States.shallThrottle(it) }
            .subscribeUiThread(this) { message ->
                when (message) {
                    "loading" -> {
                        loading()
                    }
                    "ready" -> {
                        ready()
                    }
                    "error" -> {
                        error()
                    }
                    "fail" -> {
                        fail()
                    }
                    else -> {

                    }
                }
            }
            .let { subscription(it) }
    }

    @Composable
    private fun DownloadDetailsComponent() {

        // Starts as an empty list, so nothing is drawn until the flow emits. Each later emission
        // recomposes the list.
        val downloadDetailsList by viewModel
            .downloadDetailsList
            .collectAsState(emptyList())

        Scaffold { innerPadding ->
            LazyColumn(
                modifier = Modifier
                    .padding(innerPadding)
                    .fillMaxSize()
                    .background(color = AkWhite)
            ) {
                // Items are read by index from the list snapshot taken in this composition.
                items(downloadDetailsList.size) { position ->
                    val item = downloadDetailsList[position]

                    // The click handler passes only the item's type, so a download request is
                    // identified by its type alone.
                    DownloadDetailsListItem(
                        title = item.type.getStringFromType(),
                        status = item.status,
                        onItemClicked = {
                            viewModel.downloadItem(item.type)
                        }
                    )
                }
            }
        }
    }

    private fun loading() {
        ui.loading.visibility = View.VISIBLE
    }

    private fun ready() {
        ui.loading.visibility = View.GONE
    }

    /**
     * Error hides the bar just as ready does, and nothing else on screen changes.
     */
    private fun error() {
        ui.loading.visibility = View.GONE
    }

    private fun fail() {
        ui.loading.visibility = View.GONE
    }

    /**
     * Being a when expression over the enum with no else branch, it must cover every ItemType.
     * Adding a new type fails to compile until a string is mapped here.
     */
    private fun DownloadDetailListItem.ItemType.getStringFromType(): String {
        return when (this) {

            DownloadDetailListItem.ItemType.APK -> {
                getString(R.string.list_item_release_apk)
            }

            DownloadDetailListItem.ItemType.WRAPPERS -> {
                getString(R.string.list_item_wrappers)
            }

            DownloadDetailListItem.ItemType.AVATAR -> {
                getString(R.string.list_item_avatar)
            }

            DownloadDetailListItem.ItemType.KEYBOARDS -> {
                getString(R.string.list_item_keyboards)
            }

            DownloadDetailListItem.ItemType.DOWNLOADABLES -> {
                getString(R.string.list_item_downloadables)
            }

            DownloadDetailListItem.ItemType.AUDIO_FEEDBACK -> {
                getString(R.string.list_item_audio_feedback)
            }

            DownloadDetailListItem.ItemType.GAME_PACKS -> {
                getString(R.string.list_item_game_packs)
            }
        }
    }
}
