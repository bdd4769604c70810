package com.xt.echoo.ui

/**
 * Same body as releaseRipple: forwards straight to the state's release call.
 */
suspend fun releaseRipple2(ripple: RippleState) {
    ripple.release()
}
