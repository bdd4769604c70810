/*
 * Sends the card back: its fade and shrink start side by side, the phase becomes Revealed after
 * 400 ms, and the cell-exit progress then springs back to zero.
 */
package com.xt.echoo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import com.xt.echoo.data.DrawPhase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.returnToRevealed(
    cellExitProgress: Animatable<Float, AnimationVector1D>,
    cardAlpha: Animatable<Float, AnimationVector1D>,
    cardScale: Animatable<Float, AnimationVector1D>,
    phase: MutableState<DrawPhase>,
) {
    launch { fadeOutCard(cardAlpha) }
    launch { animateCardScale(cardScale) }
    // Both launches return at once, so Revealed is set partway through the 900 ms shrink.
    delay(400)
    phase.value = DrawPhase.Revealed
    cellExitProgress.animateTo(0f, spring(dampingRatio = 0.85f, stiffness = 50f))
}
