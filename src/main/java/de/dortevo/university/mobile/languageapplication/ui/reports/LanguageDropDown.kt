/*
 * A labelled selector for one PredefinedContentLanguage: the button shows the current choice, and
 * the menu under it lists languageList. The component holds only whether the menu is open; the
 * selected language stays with the caller, which must pass the new value back for the button text
 * to change.
 */
package de.dortevo.university.mobile.languageapplication.ui.reports

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import de.dortevo.university.mobile.languageapplication.compose.theme.fontStyleDefault
import de.dortevo.university.mobile.languageapplication.compose.theme.fontStyleSmall
import de.dortevo.university.mobile.languageapplication.data.entity.PredefinedContentLanguage

/**
 * A titled button showing the selected language; a tap opens the list, and picking a language
 * passes it to onLanguageChanged. While listEnabled is false the list can't be opened.
 */
@Composable
fun LanguageDropDown(
    modifier: Modifier = Modifier,
    title: String,
    listEnabled: Boolean,
    languageList: List<PredefinedContentLanguage>,
    onLanguageChanged: (PredefinedContentLanguage) -> Unit,
    selectedLanguage: PredefinedContentLanguage?
) {
    // remember keeps this only while the composable stays in composition; it is not saved across
    // configuration changes.
    var expanded by remember { mutableStateOf(false) }

    Column(modifier = modifier) {
        Text(text = title, style = fontStyleSmall)
        Box {
            OutlinedButton(
                onClick = { expanded = true },
                enabled = listEnabled,
                modifier = Modifier.fillMaxWidth()
            ) {
                // A null selection or a null name message shows an empty label.
                Text(text = selectedLanguage?.name?.message ?: "", style = fontStyleDefault)
            }
            // If listEnabled turns false while open, the menu hides but expanded stays true, so it
            // reopens once the list is enabled again.
            DropdownMenu(
                expanded = expanded && listEnabled,
                onDismissRequest = { expanded = false }
            ) {
                // Items keep list order; onClick closes the menu before reporting the pick.
                languageList.forEach { language ->
                    DropdownMenuItem(
                        text = { Text(text = language.name.message ?: "") },
                        onClick = {
                            expanded = false
                            onLanguageChanged(language)
                        }
                    )
                }
            }
        }
    }
}
