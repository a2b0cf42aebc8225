/*
 * A multi-line chat input that wraps BasicTextField in Material 3 outlined-field decoration. The
 * caller owns the text: it passes the current value in and receives each edit through
 * onTextChanged. One remembered interaction source is shared by the field, the decoration box and
 * the outlined container, so focus changes reach the border styling. The error flag is passed only
 * to the outlined container.
 */
package de.dortevo.university.mobile.languageapplication.ui.personalcoach.composables

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.dortevo.university.mobile.languageapplication.R

/**
 * The field is stateless, so onTextChanged must write the new value back into whatever supplies
 * text, or typed characters never appear. By default the field grows up to five lines, and the
 * border and cursor use the app's primary color whether or not the field is focused.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatTextInputView(
    modifier: Modifier,
    text: String,
    hint: String,
    enabled: Boolean,
    hasError: Boolean,
    maxLines: Int = 5,
    textStyle: TextStyle = LocalTextStyle.current,
    colors: TextFieldColors = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = colorResource(R.color.ak_primary_color),
        unfocusedBorderColor = colorResource(R.color.ak_primary_color),
        cursorColor = colorResource(R.color.ak_primary_color),
    ),
    shape: Shape = RoundedCornerShape(8.dp),
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    onTextChanged: (String) -> Unit,
) {
    // Remembered so that the same instance survives recomposition and can be handed to all three
    // consumers below; separate instances would leave the decoration unaware of focus.
    val interactionSource = remember { MutableInteractionSource() }
    // The field and DecorationBox receive this same object; None shows the text exactly as typed.
    val visualTransformation = remember { VisualTransformation.None }

    // Merging puts the theme's onBackground color over any color in the given textStyle. The
    // placeholder shows the hint while text is empty, and 12dp of padding surrounds the content.
    BasicTextField(
        value = text,
        onValueChange = onTextChanged,
        modifier = modifier,
        enabled = enabled,
        textStyle = textStyle.merge(TextStyle(color = MaterialTheme.colorScheme.onBackground)),
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = false,
        maxLines = maxLines,
        visualTransformation = visualTransformation,
        interactionSource = interactionSource,
        decorationBox = { innerTextField ->
            TextFieldDefaults.DecorationBox(
                value = text,
                innerTextField = innerTextField,
                enabled = enabled,
                singleLine = false,
                visualTransformation = visualTransformation,
                interactionSource = interactionSource,
                placeholder = {
                    Text(
                        text = hint,
                        fontSize = 15.sp,
                        textAlign = TextAlign.Start,
                        lineHeight = 16.sp,
                    )
                },
                shape = shape,
                colors = colors,
                contentPadding = PaddingValues(12.dp),
                container = {
                    OutlinedTextFieldDefaults.ContainerBox(
                        enabled = enabled,
                        isError = hasError,
                        interactionSource = interactionSource,
                        colors = colors,
                        shape = shape,
                    )
                }
            )
        }
    )
}
