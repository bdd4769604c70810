/*
 * Adds a modifier that styles any composable as a raised card with a shadow, a diagonal gradient
 * fill and a gradient rim. All three share one rounded shape and take their colours from the
 * theme. Order matters: the shadow is drawn unclipped outside the shape, then clip keeps the fill
 * inside the corners, then the border paints over the fill's edge.
 */
package com.xt.echoo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.xt.echoo.ui.theme.LocalEchoColors

@Composable
fun Modifier.glossyCard(cornerRadius: Int = 24, elevation: Int = 16): Modifier {
    val colors = LocalEchoColors.current
    // Both parameters are plain Ints read as dp, so the defaults give 24 dp corners and 16 dp
    // elevation.
    val shape = RoundedCornerShape(cornerRadius.dp)
    return this
        .shadow(
            elevation = elevation.dp,
            shape = shape,
            ambientColor = colors.deep.copy(alpha = 0.4f),
            spotColor = colors.deep.copy(alpha = 0.5f),
            clip = false
        )
        .clip(shape)
        // diagonal gradient: cardHigh → cardLow
        .background(
            brush = Brush.linearGradient(
                colors = listOf(colors.cardHigh, colors.cardLow),
                start = Offset.Zero,
                end = Offset.Infinite
            )
        )
        // vertical gradient border: cardRim fading to a faint soft tone
        .border(
            width = 1.dp,
            brush = Brush.verticalGradient(
                colors = listOf(
                    colors.cardRim,
                    colors.cardRim.copy(alpha = 0.35f),
                    colors.soft.copy(alpha = 0.3f)
                )
            ),
            shape = shape
        )
}
