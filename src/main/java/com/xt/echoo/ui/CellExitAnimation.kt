package com.xt.echoo.ui

import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween

/**
 * Drives the exit progress from its current value to 1 over 1.6 s, slowing toward the end.
 */
private class CellExitAnimation(
    private val cellExitProgress: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>
) : suspend (kotlinx.coroutines.CoroutineScope) -> kotlin.Unit {
    override suspend fun invoke(receiverScope: kotlinx.coroutines.CoroutineScope) {
        cellExitProgress.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = 1600,
                easing = EaseOut
            )
        )
    }
}
