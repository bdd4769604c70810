/*
 * Updates a ripple by passing only the change's current position to RippleState's update, leaving
 * the change itself unconsumed.
 */
package com.xt.echoo.ui

import androidx.compose.ui.input.pointer.PointerInputChange

suspend fun updateRipple(ripple: RippleState, change: PointerInputChange) {
    ripple.update(change.position)
}
