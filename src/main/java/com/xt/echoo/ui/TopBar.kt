/*
 * Draws a full-width header with a back arrow at the start and an optional centered title, placed
 * below the status bar. Colors come from LocalEchoColors, so the bar follows whatever palette the
 * enclosing theme provides. The caller decides what going back means through onBack.
 */
package com.xt.echoo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.xt.echoo.ui.theme.LocalEchoColors
import com.xt.echoo.ui.theme.wenkai

@Composable
fun TopBar(title: String, onBack: () -> Unit) {
    val c = LocalEchoColors.current
    // background is applied before statusBarsPadding, so the bar color also fills the area behind
    // the status bar while the content starts below it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.bg)
            .statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The tap target is a 44dp square around a 22dp icon. clickable comes after size, so the
        // whole square responds.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(44.dp)
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Outlined.ArrowBack, contentDescription = "返回", Modifier.size(22.dp), tint = c.warm)
        }
        // With an empty title, only the back button is drawn.
        if (title.isNotEmpty()) {
            Text(title, Modifier.align(Alignment.Center), style = wenkai(17.sp).copy(color = c.ink))
        }
    }
}
