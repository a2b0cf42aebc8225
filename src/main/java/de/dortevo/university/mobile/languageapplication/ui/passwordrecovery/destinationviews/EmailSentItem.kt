/*
 * Shows one line of text in the password recovery list saying the reset email was sent, with the
 * view model's userEmail inserted into the string resource through StringFormatHelper.
 */
package de.dortevo.university.mobile.languageapplication.ui.passwordrecovery.destinationviews

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.ui.common.composables.helpers.StringFormatHelper
import de.dortevo.university.mobile.languageapplication.ui.passwordrecovery.PasswordRecoveryViewModel

internal class EmailSentItem(
    private val viewModel: PasswordRecoveryViewModel
) {

    /**
     * As a LazyItemScope extension this can only be called as lazy list item content; userEmail is
     * read afresh on every composition of this item.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Format the label so that it contains the user's email
        val labelString: AnnotatedString = StringFormatHelper.formatStringContainingEmail(
            R.string.sign_in_forgot_password_reset_password_email_sent, viewModel.userEmail
        )

        // Text takes the AnnotatedString directly, so any spans the helper added are rendered
        // instead of being flattened to plain text.
        Text(text = labelString)
    }
}
