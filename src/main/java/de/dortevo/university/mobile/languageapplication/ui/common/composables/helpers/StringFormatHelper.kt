package de.dortevo.university.mobile.languageapplication.ui.common.composables.helpers

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

object StringFormatHelper {
    /**
     * This function formats a string containing an email address as a bold font weight.
     * @param stringId : The resource id of the string to format.
     * @param email : The email to be formatted.
     */
    @Composable
    fun formatStringContainingEmail(@StringRes stringId: Int,
                                    email : String) : AnnotatedString{
        // Passing "%s" as the format argument puts a plain "%s" back into the text, so splitting
        // gives the parts around it. For example, "Write to %1$s now" gives ["Write to ", " now"].
        val stringContains = stringResource(id = stringId, "%s").split("%s")
        return remember(stringId, email) {
            buildAnnotatedString {
                // With no placeholder the text is shown alone and the email is omitted. With
                // several placeholders only the first and last parts are kept.
                if (stringContains.size > 1) {
                    append(stringContains.first())
                    withStyle(
                        style = SpanStyle(
                            fontWeight = FontWeight.Bold
                        )
                    ) {
                        append(email)
                    }

                    append(stringContains.last())
                }else{
                    append(stringContains.last())
                }
            }
        }
    }
}
