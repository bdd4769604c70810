/*
 * Shows a full-screen splash whose title and subtitle fade in while shrinking to normal size,
 * hold, then fade out and shrink slightly before calling onFinish. A single effect drives two
 * Animatables in parallel, and the Column's graphics layer reads their values.
 */
package com.xt.echoo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.xt.echoo.ui.theme.LocalEchoColors
import com.xt.echoo.ui.theme.wenkai
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SplashScreen(onFinish: () -> Unit) {
    val colors = LocalEchoColors.current
    val alpha = remember { Animatable(0f) }
    // Starts slightly enlarged so the fade-in also settles the content down to 1f. Remembered so
    // recomposition keeps the animation state.
    val scale = remember { Animatable(1.05f) }

    // 淡入并回落到原尺寸，停留后淡出，再结束
    LaunchedEffect(Unit) {
        launch { alpha.animateTo(1f, tween(1000, easing = EaseOut)) }
        launch { scale.animateTo(1f, tween(1000, easing = EaseOut)) }

        // Counts from the start of the fade-in, so the content stays fully visible for about 1000
        // ms.
        delay(2000)

        launch { alpha.animateTo(0f, tween(1000, easing = EaseInOut)) }
        launch { scale.animateTo(0.98f, tween(1000, easing = EaseInOut)) }

        delay(1000)

        // Runs about 3000 ms after start, once. If the screen leaves composition earlier, the
        // effect is cancelled and this is never reached.
        onFinish()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.graphicsLayer {
                // The local vals shadow the layer properties, so `this.` is required here.
                this.alpha = alpha.value
                this.scaleX = scale.value
                this.scaleY = scale.value
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("小回声", style = wenkai(40.sp).copy(color = colors.warm))
            Spacer(Modifier.height(18.dp))
            Text(
                "与自己仿若初见",
                style = wenkai(15.sp).copy(color = colors.fade, letterSpacing = 2.sp)
            )
        }
    }
}
