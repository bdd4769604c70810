package com.xt.echoo.ui

import kotlin.ranges.ClosedFloatingPointRange

// ─── xorshift64 PRNG · deterministic for a given seed ───
// A zero seed is replaced, since xorshift never leaves the all-zero state.
internal class SeededRng(seed: Long) {
    /**
     * A zero seed is swapped for a fixed nonzero constant, so each seed, zero included, gives a
     * repeatable sequence.
     */
    private var state = if (seed == 0L) -7046029254386353131L else seed

    fun nextDouble(): Double {
        state = state xor (state shl 13)
        state = state xor (state ushr 7)
        state = state xor (state shl 17)
        // The top 53 bits divided by 2^53 give a value in [0, 1) at double precision.
        return (state ushr 11).toDouble() / (1L shl 53).toDouble()
    }

    /**
     * Scales a unit draw into the range. Rounding to Float can land on the upper bound.
     */
    fun nextFloat(range: ClosedFloatingPointRange<Float>): Float =
        range.start + nextDouble().toFloat() * (range.endInclusive - range.start)
}
