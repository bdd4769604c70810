/*
 * Suspends while fading the card alpha to fully transparent over 900 milliseconds.
 */
package com.xt.echoo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun fadeOutCard(cardAlpha: Animatable<Float, AnimationVector1D>) {
    cardAlpha.animateTo(0f, tween(900))
}
