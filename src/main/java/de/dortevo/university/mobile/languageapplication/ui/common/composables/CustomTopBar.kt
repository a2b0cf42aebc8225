/*
 * Draws a Material 3 top app bar with a back button and a title that can have an optional leading
 * icon, and gives a preview of it. The caller owns navigation through onBackAction, and the bar's
 * background defaults to the app's primary color.
 */
package de.dortevo.university.mobile.languageapplication.ui.common.composables

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.dortevo.university.mobile.languageapplication.R
import de.dortevo.university.mobile.languageapplication.compose.theme.DortevoTheme

/**
 * TopAppBar is still marked experimental in Material 3, so the opt-in is required.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomTopBar(
  @DrawableRes icon: Int? = null,
  title: String,
  onBackAction: () -> Unit,
  backgroundColor: Color = colorResource(id = R.color.ak_primary_color),
) {
  TopAppBar(
    title = {
      Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Without an icon, the title text stands alone, still offset by its start padding.
        if (icon != null) {
          // Color.Unspecified keeps the drawable's own colors instead of tinting them.
          Icon(painter = painterResource(icon), contentDescription = null, tint = Color.Unspecified)
        }
        Text(
          text = title,
          modifier = Modifier.padding(start = 16.dp),
          color = MaterialTheme.colorScheme.onPrimary,
          style = MaterialTheme.typography.titleLarge,
        )
      }
    },
    navigationIcon = {
      IconButton(
        onClick = onBackAction,
      ) {
        // The tint draws the back arrow in white whatever colors the drawable has.
        Icon(
          painter = painterResource(R.drawable.ic_back_dark_blue_24dp),
          contentDescription = "back",
          tint = Color.White
        )
      }
    },
    colors = TopAppBarDefaults.topAppBarColors(
      containerColor = backgroundColor,
    ),
  )
}

/**
 * Shown only in Android Studio's preview, wrapped in the app theme so MaterialTheme values
 * resolve.
 */
@Preview
@Composable
fun CustomTopBarPreview() {
  DortevoTheme {
    CustomTopBar(
      icon = R.drawable.ic_personal_coach_chat,
      title = "Custom TopBar",
      onBackAction = {},
      backgroundColor = colorResource(R.color.ak_primary_color)
    )
  }
}
