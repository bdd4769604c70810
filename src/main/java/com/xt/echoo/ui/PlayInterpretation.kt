/*
 * Grid cells scatter with random offsets, then the card is reset small and transparent before the
 * phase switches to Interpretation and it fades and springs in. The function returns right after
 * launching the card animations, without waiting for them.
 */
package com.xt.echoo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseIn
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.xt.echoo.data.DrawPhase
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun CoroutineScope.playInterpretation(
    cellExitDx: SnapshotStateList<Float>,
    cellExitDy: SnapshotStateList<Float>,
    cellExitProgress: Animatable<Float, AnimationVector1D>,
    cardAlpha: Animatable<Float, AnimationVector1D>,
    cardScale: Animatable<Float, AnimationVector1D>,
    phase: MutableState<DrawPhase>
) {
    var phase by phase
    // 格子飞散动画
    for (i in 0 until 20) {
        // Offsets span -40 to 40 horizontally and -60 to 60 vertically; a random value of 0.75
        // gives (0.75 - 0.5) * 80 = 20.
        cellExitDx[i] = (Random.nextFloat() - 0.5f) * 80f
        cellExitDy[i] = (Random.nextFloat() - 0.5f) * 120f
    }
    cellExitProgress.snapTo(0f)
    launch { cellExitProgress.animateTo(1f, tween(600, easing = EaseIn)) }
    // Scatter lasts 600 ms, so this 1400 ms wait leaves an 800 ms pause before the card appears.
    delay(1400)

    // Reset before the phase change, so the card starts invisible at 72 percent scale.
    cardAlpha.snapTo(0f)
    cardScale.snapTo(0.72f)
    phase = DrawPhase.Interpretation

    launch {
        cardAlpha.animateTo(1f, tween(700, easing = EaseOut))
    }
    launch {
        cardScale.animateTo(1f, spring(dampingRatio = 0.85f, stiffness = 50f))
    }
}
