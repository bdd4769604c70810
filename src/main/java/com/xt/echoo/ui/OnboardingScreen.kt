/*
 * Shows a first-launch walkthrough that steps through the three entries of pages, cross-fading
 * between them above a row of page dots and one button. The current index lives in remembered
 * local state. The button advances the index until the last page, then calls onFinish so the
 * caller can leave the screen. Plain remember is not saved across activity recreation, so the
 * walkthrough restarts at page 0 if that happens.
 */
package com.xt.echoo.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.xt.echoo.ui.theme.LocalEchoColors
import com.xt.echoo.ui.theme.wenkai

// Three-page first-launch tutorial.
private val pages = listOf(
    OnboardingPage(Icons.Outlined.GridView, "抽一句", "点击按钮，随机抽取一张情绪卡"),
    OnboardingPage(Icons.Outlined.AutoAwesome, "看看回声", "格子翻转揭晓问题，再看它的阐释"),
    OnboardingPage(Icons.Outlined.Favorite, "收藏分享", "触动你的句子可以点心形收藏\n首页右上角「收藏」随时回看"),
)

@Composable
fun OnboardingScreen(onFinish: () -> Unit) {
    val colors = LocalEchoColors.current
    // Index into pages, kept in 0..2 because the button only increments it while it is below 2.
    var page by remember { mutableStateOf(0) }

    Column(
        Modifier
            .fillMaxSize()
            .background(colors.bg)
            .statusBarsPadding()
            .navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This spacer and the one after the animated block take equal weight, so the page content
        // sits vertically centred above the dots and button.
        Spacer(Modifier.weight(1f))

        // The content lambda gets its own index p, which during a transition can be the outgoing
        // page, so the content reads pages[p] rather than page.
        AnimatedContent(
            targetState = page,
            transitionSpec = {
                fadeIn(tween(300)) togetherWith fadeOut(tween(200))
            },
            label = "onboardingPage",
        ) { p ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    imageVector = pages[p].icon,
                    contentDescription = null,
                    tint = colors.warm,
                    modifier = Modifier.size(48.dp),
                )
                Spacer(Modifier.height(36.dp))
                Text(pages[p].title, style = wenkai(28.sp).copy(color = colors.deep))
                Spacer(Modifier.height(14.dp))
                Text(
                    pages[p].desc,
                    style = wenkai(16.sp).copy(color = colors.fade, textAlign = TextAlign.Center),
                )
            }
        }

        Spacer(Modifier.weight(1f))

        // Page dots
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.padding(bottom = 36.dp),
        ) {
            // The fixed count of 3 here, and the threshold 2 in the button text and click handler,
            // match the three entries in pages and must change with them.
            repeat(3) { i ->
                Box(
                    Modifier.size(6.dp).clip(CircleShape)
                        .background(if (i == page) colors.warm else colors.soft),
                )
            }
        }

        WarmButton(
            text = if (page < 2) "下一步" else "开始使用",
            onClick = remember(onFinish) {
                {
                    if (page < 2) page++
                    else onFinish()
                }
            },
        )

        Spacer(Modifier.height(44.dp))
    }
}
