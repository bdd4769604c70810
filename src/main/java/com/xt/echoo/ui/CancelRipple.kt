/*
 * Cancels a ripple by delegating to release on the given RippleState.
 */
package com.xt.echoo.ui

suspend fun cancelRipple(ripple: RippleState) {
    ripple.release()
}
