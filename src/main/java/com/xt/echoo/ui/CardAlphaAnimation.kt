package com.xt.echoo.ui

import androidx.compose.animation.core.tween

/**
 * Fades the card in to full opacity over 1.2 s from whatever alpha it currently holds.
 */
private class CardAlphaAnimation(
    private val cardAlpha: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>
) : suspend (kotlinx.coroutines.CoroutineScope) -> kotlin.Unit {
    override suspend fun invoke(receiverScope: kotlinx.coroutines.CoroutineScope) {
        cardAlpha.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 1200)
        )
    }
}
