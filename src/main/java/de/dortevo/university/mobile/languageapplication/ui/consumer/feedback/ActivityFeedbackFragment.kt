/*
 * Hosts a Compose feedback screen inside a fragment, with newInstance packing the content unit id,
 * user id and alignment flag into arguments that onCreateView reads back. The composition collects
 * four view-model flows with lifecycle awareness and hands state and user intents to FeedbackRoot.
 * The view model is initialized after a short delay, and the system back press is sent to it as a
 * negative-feedback back action. A DismissedFeedback action then reports completion through the
 * parent fragment manager's result API.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.feedback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.dortevo.university.mobile.languageapplication.compose.theme.DortevoTheme
import de.dortevo.university.mobile.languageapplication.ui.BaseFragment
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel
import kotlinx.coroutines.delay
import java.util.Locale

/**
 * Feedback Fragment.
 */
class ActivityFeedbackFragment : BaseFragment() {

    /**
     * Casts the base class's view model once, on first access, and throws ClassCastException
     * unless that instance is an ActivityFeedbackViewModel.
     */
    override val viewModel: ActivityFeedbackViewModel by lazy { super.viewModel as ActivityFeedbackViewModel }

    override val viewModelClass: Class<out BaseViewModel> = ActivityFeedbackViewModel::class.java
    override fun initializeUi() {}
    override fun initializeListeners() {}

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return ComposeView(requireContext()).apply {
            setContent {
                val state by viewModel.uiStateSF.collectAsStateWithLifecycle()
                // Starts at null until the first action is emitted, which the null branch below
                // ignores.
                val uiAction by viewModel.uiActionSF.collectAsStateWithLifecycle(null)
                val userInput by viewModel.userInputSF.collectAsStateWithLifecycle()
                val feedbackSelectionSF by viewModel.feedbackSelectionSF.collectAsStateWithLifecycle()
                // A missing bundle or key both give false, and remember keeps the value across
                // recompositions.
                val alignStart: Boolean = remember { arguments?.getBoolean(ALIGN_START_KEY) ?: false }
                // Re-runs whenever uiAction changes. DismissedFeedback reports completion to the parent's
                // listener under FEEDBACK_LISTENER_ID, while null, the initial value, does
                // nothing.
                LaunchedEffect(uiAction) {
                    when (uiAction) {
                        FeedbackUIAction.DismissedFeedback -> {
                            parentFragmentManager.setFragmentResult(
                                FEEDBACK_LISTENER_ID,
                                bundleOf(FEEDBACK_COMPLETE_KEY to true)
                            )
                        }

                        null -> {}
                    }
                }

                LaunchedEffect(Unit) {
                    // Keyed on Unit, so this runs once per composition, 200 ms after entering it.
                    delay(200)
                    // Missing arguments fall back to content unit 0 and an empty user id, and the
                    // country comes from the device locale, so a de_DE locale gives "DE".
                    viewModel.initialize(
                        country = Locale.getDefault().country,
                        contentUnitId = arguments?.getLong("contentUnit") ?: 0L,
                        userId = arguments?.getString("user") ?: "",
                    )
                }
                DortevoTheme {
                    // Closing pops the parent's back stack directly and sends no intent to the
                    // view model.
                    FeedbackRoot(
                        showAlignedToStart = alignStart,
                        onCloseAction = parentFragmentManager::popBackStack,
                        currentState = state,
                        userInput = userInput,
                        feedbackSelection = feedbackSelectionSF,
                        onFeedbackIntent = viewModel::onFeedbackIntent
                    )
                }

                // Replaces the default back behaviour, so the view model decides what a back press
                // does.
                BackHandler {
                    viewModel.onFeedbackIntent(FeedbackUserIntent.OnNegativeFeedbackBackAction)
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(userId: String, contentUnitId: Long, alignedAtStart: Boolean) =
            ActivityFeedbackFragment().apply {
                // These keys must match the reads in onCreateView: "contentUnit" as a Long and
                // "user" as a String.
                arguments = Bundle().apply {
                    putLong("contentUnit", contentUnitId)
                    putString("user", userId)
                    putBoolean(ALIGN_START_KEY, alignedAtStart)
                }
            }

        private const val ALIGN_START_KEY = "start-align-key"
        /**
         * Public so a parent can listen under FEEDBACK_LISTENER_ID and find this key set to true.
         */
        const val FEEDBACK_COMPLETE_KEY = "feedback-complete"
        const val FEEDBACK_LISTENER_ID = "feedback-request-key"
        const val TAG = "FeedbackFragment"
    }
}
