/*
 * Starts a ripple by passing the offset to the start method of RippleState.
 */
package com.xt.echoo.ui

import androidx.compose.ui.geometry.Offset

suspend fun startRipple(ripple: RippleState, offset: Offset) {
    ripple.start(offset)
}
