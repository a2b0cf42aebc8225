/*
 * Shows the autoplay countdown for the next content unit in a Compose view and reports the user's
 * choice back through the parent fragment manager. newInstance stores the unit and the language in
 * the arguments, and on first composition they are read back and handed to the view model through
 * setNextActivity. The UI state flow drives AutoProgressionWidgetView, while the action flow
 * becomes a fragment result under AUTOPLAY_LISTENER_ID: a bundle with the next unit, or an empty
 * bundle to close. Tapping the shrunken content stops the countdown, and back or dismiss exits
 * autoprogression.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.autoplay

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import de.dortevo.university.mobile.languageapplication.compose.theme.DortevoTheme
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.ui.BaseFragment
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import de.dortevo.university.mobile.languageapplication.ui.common.composables.helpers.ComposeUtils.noRippleClickable

class ActivityAutoPlayFragment :
    BaseFragment() {

    override val viewModelClass: Class<out BaseViewModel> = ActivityAutoPlayViewModel::class.java
    /**
     * The cast throws if the base view model is not an ActivityAutoPlayViewModel, and lazy
     * performs it only once, on first access.
     */
    private val activityViewModel by lazy { super.viewModel as ActivityAutoPlayViewModel }
    override val viewModel: ActivityAutoPlayViewModel get() = activityViewModel

    companion object {
        const val TAG = "ActivityAutoPlayFragmentTag"
        const val AUTOPLAY_LISTENER_ID = "autoplay-listener-id"

        /**
         * The keys "contentUnit" and "language" must match the ones read back in onCreateView, and
         * ContentUnit is stored as a Serializable.
         */
        @JvmStatic
        fun newInstance(language: String, next: ContentUnit): ActivityAutoPlayFragment {
            val fragment = ActivityAutoPlayFragment()
            val args = Bundle().apply {
                putSerializable("contentUnit", next)
                putString("language", language)
            }
            fragment.arguments = args
            return fragment
        }
    }

    override fun initializeUi() {

    }

    override fun initializeListeners() {

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            setContent {
                val uiState by viewModel.getUiStateSF().collectAsStateWithLifecycle()
                // The action flow starts as null, so until an action is emitted runUiActionEffect
                // receives null and sets no result.
                val uiAction by viewModel.getUiActionSF().collectAsStateWithLifecycle(initialValue = null)

                // Reruns only when uiAction changes, so an action equal to the previous one does
                // not set a second fragment result.
                LaunchedEffect(uiAction) {
                    runUiActionEffect(fragment = this@ActivityAutoPlayFragment, uiAction = uiAction)
                }
                // Recomputed only when uiState changes, and any state other than Loaded counts as
                // not paused.
                val isActionSceenPaused by remember {
                    derivedStateOf { uiState.let { it as? AutoProgressionUIState.Loaded }?.isCountdownPaused == true }
                }
                // Keyed on the view model, so the arguments are delivered once instead of on every
                // recomposition, and a missing or wrongly typed unit skips setNextActivity.
                LaunchedEffect(viewModel) {
                    arguments?.run {
                        // The typed getSerializable overload is only available from API 33 on
                        val unit = if (Build.VERSION.SDK_INT >= 33) {
                            getSerializable("contentUnit", ContentUnit::class.java)
                        } else {
                            getSerializable("contentUnit") as? ContentUnit
                        }
                        unit?.let { cu ->
                            val lang = arguments?.getString("language") ?: "en"
                            viewModel.setNextActivity(contentUnit = cu, language = lang)
                        }
                    }
                }

                // While paused the content fills the screen; while counting down it takes 70% of
                // the width and the height, and a tap without ripple stops the countdown.
                val activityModifier = if (isActionSceenPaused) Modifier.fillMaxSize() else
                    Modifier.fillMaxSize(fraction = 0.7f).noRippleClickable { viewModel.stopCountdown() }

                DortevoTheme {
                    autoPlayContent(
                        modifier = activityModifier,
                        fragment = this@ActivityAutoPlayFragment,
                        uiState = uiState
                    )
                }

                // The system back press is routed to exitAutoProgression, the same call the
                // dismiss action makes.
                BackHandler(onBack = { viewModel.exitAutoProgression() })

            }
        }
    }

    /**
     * Hands the view model's one-shot action to the host screen as the autoplay fragment result: the
     * unit to play next, or an empty result that only closes the autoplay view.
     */
    private fun runUiActionEffect(fragment: ActivityAutoPlayFragment, uiAction: AutoProgressionAction?) {
        when (uiAction) {
            is AutoProgressionAction.ProceedNext -> fragment.parentFragmentManager.setFragmentResult(
                ActivityAutoPlayFragment.AUTOPLAY_LISTENER_ID,
                bundleOf("contentUnit" to uiAction.contentUnit)
            )
            // The empty bundle has no "contentUnit" entry, which lets a listener on
            // AUTOPLAY_LISTENER_ID tell an exit from a proceed.
            AutoProgressionAction.Exit -> fragment.parentFragmentManager.setFragmentResult(
                ActivityAutoPlayFragment.AUTOPLAY_LISTENER_ID,
                Bundle()
            )
            null -> {}
        }
    }

    /**
     * Renders the state with the given modifier, and maps the widget's next and dismiss callbacks
     * onto the view model's proceed and exit calls.
     */
    @Composable
    private fun autoPlayContent(modifier: Modifier, fragment: ActivityAutoPlayFragment, uiState: AutoProgressionUIState) {
        AutoProgressionWidgetView(
            modifier = modifier,
            data = uiState,
            onNextAction = { fragment.viewModel.proceedToNextActivity() },
            onDismissAction = { fragment.viewModel.exitAutoProgression() }
        )
    }
}
