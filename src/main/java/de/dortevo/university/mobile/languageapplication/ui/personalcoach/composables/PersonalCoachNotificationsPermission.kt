/*
 * Asks for the notification permission on Android 13 and newer once a caller makes the prompt
 * visible, and offers an explanation dialog after a denial. The public composable owns the dialog
 * flag and one permission launcher, then hands both to the private dialog content, whose allow
 * button starts that same launcher again. Every result, whether from the automatic request or from
 * the dialog, reaches the caller through permissionSet. The flag and launcher are remembered
 * outside the visible check, so they survive while the prompt is hidden.
 */
package de.dortevo.university.mobile.languageapplication.ui.personalcoach.composables

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import de.dortevo.university.mobile.languageapplication.R
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import android.app.Activity
import de.dortevo.university.mobile.languageapplication.compose.theme.DortevoTheme
import kotlinx.coroutines.delay

/**
 * Composable for requesting notifications permission from a user. On Android 13 and above users
 * need to explicitly grant app permissions for notifications to work
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PersonalCoachNotificationsPermission(visible: Boolean, permissionSet: (Boolean) -> Unit) {
    val context = LocalContext.current
    // Set to true only by the launcher callback, and set back to false by dismissing the dialog or
    // by either of its buttons.
    val showRationale = remember { mutableStateOf(false) }
    val requestPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            // Receives the user's choice, false on denial. A denial that the system still allows
            // to be explained opens the explanation dialog.
            permissionSet(it)
            if (!it) {
                // If the composition's context is not itself an Activity, the cast gives null and
                // no dialog opens after a denial.
                val activity = context as? Activity
                if (activity != null &&
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, POST_NOTIFICATIONS)
                ) {
                    showRationale.value = true
                }
            }
        }

    // While this is false, no dialog is drawn and no request is started. A result that is still
    // pending can nevertheless update the flag.
    if (visible) {
        AnimatedVisibility(visible = showRationale.value, enter = fadeIn(), exit = fadeOut()) {
            // Tapping outside or pressing back clears the flag, which fades the dialog out. Its
            // width is capped at 350 dp.
            BasicAlertDialog(
                onDismissRequest = { showRationale.value = false },
                modifier = Modifier.widthIn(max = 350.dp),
            ) {
                PersonalCoachNotificationsPermissionContent(
                    requestPermissionLauncher = requestPermissionLauncher,
                    showRationale = showRationale,
                )
            }
        }

        // Below API 33 the check short-circuits to true without calling checkSelfPermission.
        // Because this state is remembered inside the visible branch, it is recomputed each time
        // that branch re-enters composition. Nothing writes to it afterwards.
        val hasNotificationPermission = remember {
            mutableStateOf(
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    ContextCompat.checkSelfPermission(context, POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED
            )
        }

        // The effect starts when the branch enters composition. If visible turns false within the
        // 200 ms delay, the coroutine is cancelled and the request never launches.
        LaunchedEffect(hasNotificationPermission.value) {
            if (!hasNotificationPermission.value) {
                delay(200)
                when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                        requestPermissionLauncher.launch(POST_NOTIFICATIONS)
                    }

                    // FYI on Android 12 and below you don't need to request notification
                    // permissions, they are auto-granted
                }
            }
        }
    }
}

/**
 * Explains why the coach wants to send reminders; "allow" asks for the permission, both buttons
 * close the explanation.
 */
@Composable
private fun PersonalCoachNotificationsPermissionContent(
    requestPermissionLauncher: ActivityResultLauncher<String>,
    showRationale: MutableState<Boolean>,
) {
    Surface {
        Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(text = stringResource(R.string.personal_coach_notifications_permission_rationale))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { showRationale.value = false }) {
                    Text(text = stringResource(R.string.personal_coach_notifications_permission_not_now))
                }
                // The answer comes back through the same launcher callback, so a second denial
                // that still allows an explanation reopens this dialog. Below API 33 the button
                // only closes it.
                TextButton(onClick = {
                    showRationale.value = false
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        requestPermissionLauncher.launch(POST_NOTIFICATIONS)
                    }
                }) {
                    Text(text = stringResource(R.string.personal_coach_notifications_permission_allow))
                }
            }
        }
    }
}

@Preview
@Composable
private fun PersonalCoachNotificationsPreview() {
    // The preview wraps empty content in the theme, so none of this file's UI appears in it.
    DortevoTheme {}
}
