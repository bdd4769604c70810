/*
 * Renders one grid cell through CellView and layers three motions: idle dot opacity and tone that
 * vary with time, a spring-smoothed push from the finger, and an exit offset plus fade driven by
 * cellExitProgress. After layout each cell writes its window bounds into the shared map, and later
 * compositions read them back for the push.
 */
package com.xt.echoo.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import com.xt.echoo.data.DrawPhase

@Composable
internal fun GridCell(
    index: Int,
    phase: DrawPhase,
    cellBoundsInWindow: SnapshotStateMap<Int, Rect>,
    density: Density,
    cellExitDx: List<Float>,
    cellExitProgress: Float,
    cellExitDy: List<Float>,
    cellChars: List<Char?>,
    cellFlips: List<Boolean>,
    time: Double,
    fingerInWindow: Offset?
) {
    // Per-cell hash handed to CellView
    val cellHash = -7046029254386353131L * (index + 1)
    // Outside Idle the dots sit at a fixed 0.08 and the tone at 0, so time has no effect.
    val dotOpacity = if (phase == DrawPhase.Idle) idleDotOpacity(
        index,
        time
    ) else 0.08f
    val cellTone = if (phase == DrawPhase.Idle) idleCellTone(
        index,
        time
    ) else 0f
    // Until this cell has been laid out its map entry is absent, so null bounds are passed;
    // damping 0.55 lets the push overshoot slightly before settling.
    val push by animateFloatAsState(
        targetValue = spongeDepression(
            fingerInWindow,
            cellBoundsInWindow[index],
            density.density
        ),
        animationSpec = spring(
            dampingRatio = 0.55f,
            stiffness = 400f
        ),
        label = "sponge"
    )
    // The exit offsets are scaled by density into pixels: dx 40 at progress 0.5 and density 2
    // gives 40 px.
    val dx = cellExitDx[index] * cellExitProgress * density.density
    val dy = cellExitDy[index] * cellExitProgress * density.density
    CellView(
        cellChars[index],
        cellFlips[index],
        cellHash,
        dotOpacity,
        cellTone,
        Modifier
            .offset {
                // The push only adds to the vertical offset, so a pressed cell still follows its
                // exit path.
                IntOffset(
                    x = dx.toInt(),
                    y = (push + dy).toInt()
                )
            }
            .graphicsLayer {
                // Progress 0 is opaque and 1 is invisible.
                alpha = 1f - cellExitProgress
            }
            .onGloballyPositioned { coords ->
                cellBoundsInWindow[index] = coords.boundsInWindow()
            }
    )
}
