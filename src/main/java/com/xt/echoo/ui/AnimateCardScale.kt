/*
 * Shrinks a card to 78% of its scale over 900 ms, suspending until done.
 */
package com.xt.echoo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateCardScale(cardScale: Animatable<Float, AnimationVector1D>) {
    cardScale.animateTo(0.78f, tween(900))
}
