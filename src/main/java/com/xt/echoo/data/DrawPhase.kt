package com.xt.echoo.data

/** Phases of the card draw flow. */
enum class DrawPhase {
    /**
     * Declared in flow order from Idle through shuffle and reveal to interpretation.
     */
    Idle,
    Shuffling,
    Revealed,
    Interpretation,
}
