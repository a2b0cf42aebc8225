/*
 * Hosts the personal coach chat screen: reads a chapter id and language from the launching intent,
 * shows the notification permission composable and the chat view in the blue theme, then asks the
 * view model to initialize the chat with those values after a short delay.
 */
package de.dortevo.university.mobile.languageapplication.ui.personalcoach

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import de.dortevo.university.mobile.languageapplication.compose.theme.DortevoBlueTheme
import de.dortevo.university.mobile.languageapplication.ui.BaseComposeActivity
import de.dortevo.university.mobile.languageapplication.ui.BaseComposeViewModel
import de.dortevo.university.mobile.languageapplication.ui.personalcoach.composables.ChatView
import de.dortevo.university.mobile.languageapplication.ui.personalcoach.composables.PersonalCoachNotificationsPermission
import kotlinx.coroutines.delay

class PersonalCoachActivity : BaseComposeActivity() {
    override val viewModelClass: Class<out BaseComposeViewModel> = PersonalCoachViewModel::class.java

    /**
     * Lazy cast of the base view model; it throws if that instance is not a
     * PersonalCoachViewModel.
     */
    override val viewModel: PersonalCoachViewModel by lazy {
        super.viewModel as PersonalCoachViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        // A missing chapter id becomes 0 and a missing language becomes an empty string.
        val chapterId = intent.getLongExtra("chapterId", 0)
        val subject = intent.getStringExtra("language") ?: ""

        setContent {
            // Read once when entering composition, not again on recompositions.
            val isNotificationsConfigured = remember {
                viewModel.getHasConfiguredPersonalCoachNotifications()
            }

            DortevoBlueTheme {
                PersonalCoachNotificationsPermission(isNotificationsConfigured) {}

                // Leaving the chat finishes the activity.
                ChatView(viewModel = remember(viewModel) { viewModel }) { finish() }
            }

            // Keyed on Unit, so this runs once per composition rather than on every recomposition.
            LaunchedEffect(Unit) {
                delay(200)
                viewModel.initializeChat(subject, chapterId)
            }
        }
    }
}
