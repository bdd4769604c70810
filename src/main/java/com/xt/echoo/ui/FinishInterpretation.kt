/*
 * Ends an interpretation by fading and shrinking the card, returning the phase to Idle, clearing
 * the card and the 20 grid cells, then springing cell exit progress back to zero. The fade and
 * shrink are launched on the receiver scope, so this function does not wait for them.
 */
package com.xt.echoo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.xt.echoo.data.DrawPhase
import com.xt.echoo.data.EchoCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun CoroutineScope.finishInterpretation(
    cellChars: SnapshotStateList<Char?>,
    cellFlips: SnapshotStateList<Boolean>,
    cellExitProgress: Animatable<Float, AnimationVector1D>,
    cardAlpha: Animatable<Float, AnimationVector1D>,
    cardScale: Animatable<Float, AnimationVector1D>,
    phase: MutableState<DrawPhase>,
    currentCard: MutableState<EchoCard?>
) {
    var phase by phase
    var currentCard by currentCard
    // 淡出牌面
    launch { cardAlpha.animateTo(0f, tween(1000)) }
    launch { cardScale.animateTo(0.92f, tween(1000)) }
    // After this 800 ms wait, the phase switches while the 1000 ms animations still have about 200
    // ms left.
    delay(800)

    phase = DrawPhase.Idle
    currentCard = null

    // 重置格子
    for (i in 0 until 20) {
        cellChars[i] = null
        cellFlips[i] = false
    }
    cellExitProgress.animateTo(0f, spring(dampingRatio = 0.85f, stiffness = 50f))
}
