/*
 * Builds one stored composable lambda that stacks six SnackbarView instances in a column padded by
 * 16 dp with 8 dp gaps between them. All six share the same "test" message and empty onDismiss and
 * onActionClicked callbacks, so only the type and action arguments change from one entry to the
 * next. Because the lambda is held in an object field, it is created once and reused each time it
 * is invoked.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.composables.snackbar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage

/**
 * Composable singletons for [SnackbarViewKt].
 */
internal object ComposableSingletonsSnackbarViewKt {
    /**
     * [Composable] lambda #1: a column showing a [SnackbarView] for each message type.
     */
    val lambda1: @Composable () -> Unit = {
        Column(
            Modifier.padding(16.dp),
            Arrangement.spacedBy(8.dp)
        ) {
            // INFO entry with no action listener or action title, the baseline that the later
            // entries differ from.
            SnackbarView(
                item = SnackbarMessage(
                    message = ParameterizedMessage("test"),
                    type = SnackbarMessage.Type.INFO,
                ),
                onDismiss = { },
                onActionClicked = { },
            )
            // Same as the INFO entry except for the SUCCESS type.
            SnackbarView(
                item = SnackbarMessage(
                    message = ParameterizedMessage("test"),
                    type = SnackbarMessage.Type.SUCCESS,
                ),
                onDismiss = { },
                onActionClicked = { },
            )
            // Differs from the entries above only by the WARNING type.
            SnackbarView(
                item = SnackbarMessage(
                    message = ParameterizedMessage("test"),
                    type = SnackbarMessage.Type.WARNING,
                ),
                onDismiss = { },
                onActionClicked = { },
            )
            // ERROR entry without an action listener, shown next to the ERROR entry that has one.
            SnackbarView(
                item = SnackbarMessage(
                    message = ParameterizedMessage("test"),
                    type = SnackbarMessage.Type.ERROR,
                ),
                onDismiss = { },
                onActionClicked = { },
            )
            // Repeats the previous ERROR entry but sets actionListener, so the same type appears
            // both with and without a listener.
            SnackbarView(
                item = SnackbarMessage(
                    message = ParameterizedMessage("test"),
                    type = SnackbarMessage.Type.ERROR,
                    actionListener = { },
                ),
                onDismiss = { },
                onActionClicked = { },
            )
            // The only entry that passes an actionTitle ("OK"), combined with a listener under the
            // SUCCESS_CELEBRATION type.
            SnackbarView(
                item = SnackbarMessage(
                    message = ParameterizedMessage("test"),
                    type = SnackbarMessage.Type.SUCCESS_CELEBRATION,
                    actionTitle = "OK",
                    actionListener = { },
                ),
                onDismiss = { },
                onActionClicked = { },
            )
        }
    }
}
