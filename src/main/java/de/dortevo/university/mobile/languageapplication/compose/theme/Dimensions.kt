/*
 * Shared dp sizes for input width limits, chat bubble layout and minimum button width.
 */
package de.dortevo.university.mobile.languageapplication.compose.theme

import androidx.compose.ui.unit.dp

val MaxInputViewWidth = 900.dp

val ChatBubbleCornerRadius = 16.dp
val ChatBubbleSpacing = 3.dp
val ChatBubblePadding = 12.dp

val MinButtonWidth = 62.dp
