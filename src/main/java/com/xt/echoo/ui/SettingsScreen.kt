/*
 * Renders a settings page as a column of rounded card sections, each holding tappable rows or a
 * static version line. Back navigation goes both to the top bar and to the system back handler.
 * Onboarding and update checks are handed to the caller, while sharing and opening web pages are
 * done here by firing Android intents through the composition's Context. SettingsSection supplies
 * the card shape and background, and SettingsRow supplies the icon, title, chevron and the click
 * target that spans the whole row.
 */
package com.xt.echoo.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.xt.echoo.ui.theme.LocalEchoColors
import com.xt.echoo.ui.theme.wenkai

@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenOnboarding: () -> Unit,
    onCheckUpdate: () -> Unit,
) {
    // The palette is read from the composition local, so colours follow whichever theme provider
    // encloses this screen.
    val colors = LocalEchoColors.current
    // Context is captured here because shareApp and openUrl are plain functions and cannot read
    // composition locals themselves.
    val context = LocalContext.current
    // The system back gesture calls the same onBack that the top bar receives, so both ways out
    // take one path.
    BackHandler(onBack = onBack)

    Column(
        Modifier
            .fillMaxSize()
            .background(colors.bg)
            .navigationBarsPadding()
    ) {
        TopBar("设置", onBack)
        // spacedBy(20.dp) puts gaps only between sections, not before the first or after the last.
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // Each SettingsSection is its own card, and rows inside one card stack with no divider
            // or spacing between them.
            SettingsSection {
                SettingsRow(
                    icon = Icons.Outlined.Share,
                    title = "推荐给朋友",
                    onClick = { shareApp(context) },
                )
            }
            // Both rows open external pages through openUrl, so the content is shown by another
            // app rather than inside this screen.
            SettingsSection {
                SettingsRow(
                    icon = Icons.Outlined.Lock,
                    title = "隐私政策",
                    onClick = { openUrl(context, "https://docs.example/privacy.html") },
                )
                SettingsRow(
                    icon = Icons.Outlined.HelpOutline,
                    title = "帮助与支持",
                    onClick = { openUrl(context, "https://docs.example/support.html") },
                )
            }
            // These rows only invoke the caller's callbacks, and the screen itself does no
            // onboarding or update work.
            SettingsSection {
                SettingsRow(
                    icon = Icons.Outlined.AutoAwesome,
                    title = "新手引导",
                    onClick = onOpenOnboarding,
                )
                SettingsRow(
                    icon = Icons.Outlined.SystemUpdate,
                    title = "检查更新",
                    onClick = onCheckUpdate,
                )
            }
            SettingsSection {
                // This is not a SettingsRow: it has no click handler or chevron, so it is
                // display-only, and the weighted spacer pushes the version text to the right edge.
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("版本", style = wenkai(16.sp).copy(color = colors.ink))
                    Spacer(Modifier.weight(1f))
                    // The version label is a literal string and is not read from the package at
                    // runtime.
                    Text("1.2.3 (21)",
                        style = wenkai(14.sp).copy(color = colors.fade))
                }
            }
        }
    }
}

@Composable
private fun SettingsSection(content: @Composable () -> Unit) {
    val colors = LocalEchoColors.current
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.card)
    ) { content() }
}

@Composable
private fun SettingsRow(icon: ImageVector, title: String, onClick: () -> Unit) {
    val colors = LocalEchoColors.current
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The content description is null because the icon is decorative and the title text
        // carries the meaning.
        Icon(icon, null, modifier = Modifier.size(20.dp), tint = colors.warm)
        Spacer(Modifier.width(12.dp))
        Text(title, style = wenkai(16.sp).copy(color = colors.ink))
        // The weighted spacer takes up the remaining width, so the chevron sits at the row's end
        // whatever the title's length.
        Spacer(Modifier.weight(1f))
        Icon(Icons.Outlined.ChevronRight, null, modifier = Modifier.size(18.dp), tint = colors.fade)
    }
}

private fun shareApp(context: Context) {
    // ACTION_SEND with type text/plain and EXTRA_TEXT lets any app that accepts plain text receive
    // the message, including its trailing link.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, "小回声 — 一个很轻的情绪整理仪式。不给答案，只帮你把模糊的感觉说清楚。\n\nhttps://docs.example/")
    }
    // createChooser with a null title shows the system share sheet every time instead of a
    // remembered default app.
    context.startActivity(Intent.createChooser(intent, null))
}

private fun openUrl(context: Context, url: String) {
    // The system picks the activity that handles the parsed Uri's scheme, usually a browser for
    // http and https links.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
