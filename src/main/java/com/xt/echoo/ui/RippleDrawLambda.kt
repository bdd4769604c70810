package com.xt.echoo.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Function object wrapping one ripple's state, centre, radius and color, so it can be passed
 * wherever a DrawScope lambda is expected.
 */
class RippleDrawLambda(
    private val state: RippleState,
    private val offset: Offset,
    private val radius: Float,
    private val color: Long
) : (DrawScope) -> Unit {

    override fun invoke(drawScope: DrawScope) {
        // Delegates to the ripple drawing routine defined alongside InterpretationScreen
        drawRipple(state, offset, radius, color, drawScope)
    }
}
