/*
 * Drives a 0-to-1 exit progress from its current value to 1 over 1600 ms with ease-out, so most
 * movement happens early. animateTo suspends the caller until the target is reached or the
 * animation is cancelled.
 */
package com.xt.echoo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

private class CellExitAnimation(
    private val cellExitProgress: Animatable<Float, AnimationVector1D>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(receiverScope: CoroutineScope) {
        cellExitProgress.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = 1600,
                easing = EaseOut
            )
        )
    }
}
