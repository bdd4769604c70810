/*
 * Renders one card-like cell that turns about its vertical axis between a patterned back and a
 * front that shows a single character. The flipped flag only sets a target angle, and that
 * animated angle, not the flag, decides which face is composed. So the swap happens at 90 degrees,
 * where the cell is edge-on. Colours come from the theme composition local, and the back hands its
 * pattern drawing to CellBackPattern with the caller's seed and alpha.
 */
package com.xt.echoo.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.xt.echoo.ui.theme.LocalEchoColors
import com.xt.echoo.ui.theme.wenkai

/**
 * A single flip cell. [flipped] = 正面(显示汉字) ; false = 背面(纹样底座)。
 * [patternSeed] drives the back-face pattern.
 * [tint] shifts the rest-surface colour: brighter when positive, a touch greyer when negative.
 */
@Composable
fun CellView(
    character: Char?,           // null = 无汉字
    flipped: Boolean,
    patternSeed: Long = 0L,
    patternAlpha: Float = 0.08f,
    tint: Float = 0f,
    modifier: Modifier = Modifier
) {
    // Animates between 0 (back) and 180 (front) over 220 ms. Toggling flipped mid-turn retargets
    // from the current angle rather than restarting.
    val rotation by animateFloatAsState(
        targetValue = if (flipped) 180f else 0f,
        animationSpec = tween(220),
        label = "cellFlip"
    )
    val colors = LocalEchoColors.current

    Box(
        modifier = modifier
            .aspectRatio(0.85f)
            .graphicsLayer {
                rotationY = rotation
                // Camera distance is scaled by density here, so the perspective depth looks alike
                // across screen densities.
                cameraDistance = 12f * density
            },
        contentAlignment = Alignment.Center
    ) {
        // Up to 90 degrees the back is composed, and past that the front is. For example, at 135
        // degrees the else branch runs.
        if (rotation <= 90f) {
            // Back face — warm pattern
            val tintColor = if (tint >= 0f) Color.White.copy(alpha = tint * 0.07f)
                            else Color.Black.copy(alpha = (-tint) * 0.05f)
            // The theme back colour is laid first and the tint overlay on top. Tint 1 adds white
            // at alpha 0.07, and tint -1 adds black at alpha 0.05. Both layers and the border
            // share the 10 dp rounded shape.
            val bgMod = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(10.dp))
                .background(colors.cardBack)
                .background(tintColor)
                .border(0.5.dp, colors.warm.copy(alpha = 0.15f), RoundedCornerShape(10.dp))
            Box(bgMod, contentAlignment = Alignment.TopStart) {
                CellBackPattern(
                    seed = patternSeed,
                    alpha = patternAlpha,
                    modifier = Modifier.fillMaxSize()
                )
            }
        } else {
            // Front face
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer { rotationY = 180f }
                    .shadow(1.dp, RoundedCornerShape(10.dp))
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.card)
                    .border(0.5.dp, colors.soft.copy(alpha = 0.6f), RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) {
                // A null character leaves an empty card face. The inner 180-degree layer rotation
                // cancels the outer turn so the glyph does not read mirrored.
                if (character != null) Text(
                    text = character.toString(),
                    style = wenkai(22.sp).copy(color = colors.ink)
                )
            }
        }
    }
}
