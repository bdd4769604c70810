/*
 * Draws a faint cell backdrop of a thin arc plus a soft dot in the theme's warm color. Offsets,
 * radius and angles come from a seeded generator and are remembered per seed, so recompositions
 * with the same seed reuse them.
 */
package com.xt.echoo.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.xt.echoo.ui.theme.LocalEchoColors
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun CellBackPattern(
    seed:     Long,
    alpha:    Float,
    modifier: Modifier = Modifier
) {
    val warm = LocalEchoColors.current.warm

    // 按 seed 随机生成位置 / 方向 / 大小，保证每个 cell 独一无二但确定性可复现
    val p = remember(seed) {
        val r = SeededRng(seed)
        PatternParams(
            dx = r.nextFloat(-8f..8f),        // 中心 x 偏移（px）
            dy = r.nextFloat(-8f..8f),        // 中心 y 偏移（px）
            arcRadius  = r.nextFloat(20f..28f), // 主弧半径（px）
            startDeg   = r.nextFloat(0f..360f), // 弧起始角
            sweepDeg   = r.nextFloat(80f..130f) // 弧扫过角度
        )
    }

    Canvas(modifier = modifier) {
        // The center is the canvas middle shifted by up to 8 px each way; for example, a 100 px
        // wide canvas with dx = 3 gives cx = 53.
        val cx = size.width  / 2f + p.dx
        val cy = size.height / 2f + p.dy

        // 主弧（极淡）
        val arcPath = Path()
        val startRad = Math.toRadians(p.startDeg.toDouble())
        arcPath.moveTo(
            cx + (p.arcRadius * cos(startRad)).toFloat(),
            cy + (p.arcRadius * sin(startRad)).toFloat()
        )
        // The arc is 16 straight segments. Step i sits at startDeg + sweepDeg*i/16, so i = 16
        // reaches the arc's end; a 96° sweep gives 6° per segment.
        for (i in 1..16) {
            val ang = Math.toRadians((p.startDeg + p.sweepDeg * i / 16).toDouble())
            arcPath.lineTo(
                cx + (p.arcRadius * cos(ang)).toFloat(),
                cy + (p.arcRadius * sin(ang)).toFloat()
            )
        }
        // The arc's alpha is fixed at 0.13; the alpha parameter only affects the center dot.
        drawPath(
            arcPath,
            warm.copy(alpha = 0.13f),
            style = Stroke(width = 0.7.dp.toPx())
        )

        // 中心光点
        drawCircle(warm.copy(alpha = alpha), radius = 9.dp.toPx(), center = Offset(cx, cy))
    }
}
