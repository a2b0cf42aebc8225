package de.dortevo.university.mobile.languageapplication.ui.passwordrecovery.destinationviews

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.dortevo.university.mobile.languageapplication.R

// Title item shown at the top of the reset password list
internal val resetPasswordTitleItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = stringResource(R.string.sign_in_forgot_password_reset_password_title),
        style = MaterialTheme.typography.titleMedium
    )
}
