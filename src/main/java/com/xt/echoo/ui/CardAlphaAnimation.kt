/*
 * Fades a card's alpha to fully opaque over 1200 ms. It runs as a suspending block in the caller's
 * coroutine and ignores the receiver scope.
 */
package com.xt.echoo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

private class CardAlphaAnimation(
    private val cardAlpha: Animatable<Float, AnimationVector1D>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(receiverScope: CoroutineScope) {
        cardAlpha.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 1200)
        )
    }
}
