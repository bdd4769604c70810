/*
 * Holds an x/y offset plus an arc's radius, start and sweep.
 */
package com.xt.echoo.ui

internal data class PatternParams(
    val dx: Float,
    val dy: Float,
    val arcRadius: Float,
    val startDeg: Float,
    val sweepDeg: Float,
)
