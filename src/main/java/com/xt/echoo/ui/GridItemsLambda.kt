package com.xt.echoo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.xt.echoo.data.DrawPhase

/**
 * Adapter that lets the grid content be passed where a LazyGridScope receiver lambda is expected;
 * it holds a snapshot of the cell lists and exit progress, so a new instance is needed when they
 * change.
 */
class GridItemsLambda(
    private val phase: DrawPhase,
    private val cellBoundsInWindow: SnapshotStateMap<Int, Rect>,
    private val density: androidx.compose.ui.unit.Density,
    private val cellExitDx: List<Float>,
    private val cellExitProgress: Float,
    private val cellExitDy: List<Float>,
    private val cellChars: List<Char>,
    private val cellFlips: List<Boolean>,
    private val time: MutableState<Double>,
    private val fingerInWindow: MutableState<Offset>
) : Function1<androidx.compose.foundation.lazy.grid.LazyGridScope, kotlin.Unit> {
    override fun invoke(gridScope: androidx.compose.foundation.lazy.grid.LazyGridScope) {
        // Forwards every captured value unchanged; argument order must match gridItems' parameter
        // list.
        gridItems(phase, cellBoundsInWindow, density, cellExitDx, cellExitProgress, cellExitDy, cellChars, cellFlips, time, fingerInWindow, gridScope)
    }
}
