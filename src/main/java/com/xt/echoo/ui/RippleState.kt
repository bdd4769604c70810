/*
 * Holds one ripple's touch point, size and fade as Compose state. start resets the ripple and
 * places it, update tracks movement, and release animates it away. A fast release flings the point
 * along its last velocity while fading and growing. A slow release fades it in place. angle and
 * trailOffset derive drawing hints from the same velocity.
 */
package com.xt.echoo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.atan2
import kotlin.math.sqrt

/** 单波纹状态 */
class RippleState {
    var point: Offset? by mutableStateOf(null)
    val scale = Animatable(1f)
    val opacity = Animatable(1f)
    var velocity: Offset by mutableStateOf(Offset.Zero)
    var cardSize = IntSize.Zero

    suspend fun start(at: Offset) {
        velocity = Offset.Zero
        opacity.snapTo(1f)
        scale.snapTo(1f)
        point = at
    }

    /**
     * Velocity is only the displacement since the previous point, with no time factor: (10,0) then
     * (14,3) gives (4,3).
     */
    suspend fun update(now: Offset) {
        val prev = point
        if (prev != null) {
            velocity = Offset(now.x - prev.x, now.y - prev.y)
        }
        point = now
    }

    suspend fun release() {
        val start = point ?: return
        val speed = sqrt(velocity.x * velocity.x + velocity.y * velocity.y)
        // Speed must exceed 5 to fling: velocity (3,4) has speed exactly 5 and fades in place.
        if (speed > 5f) {
            val normX = velocity.x / speed
            val normY = velocity.y / speed
            // Travel distance grows with speed: speed 10 moves 540 px along the unit direction.
            val travelDist = 500f + speed * 4f
            val dest = Offset(
                start.x + normX * travelDist,
                start.y + normY * travelDist
            )
            // coroutineScope suspends release until all three launched animations finish.
            coroutineScope {
                launch {
                    Animatable(0f).animateTo(1f, tween(1500)) {
                        point = Offset(
                            start.x + (dest.x - start.x) * value,
                            start.y + (dest.y - start.y) * value
                        )
                    }
                    // Clearing the point after the travel animation ends the ripple.
                    point = null
                }
                launch { opacity.animateTo(0f, tween(1500)) }
                launch { scale.animateTo(1.9f, tween(1500)) }
            }
        } else {
            coroutineScope {
                launch { opacity.animateTo(0f, tween(600)) }
                launch { scale.animateTo(1.4f, tween(600)) }
            }
            point = null
        }
    }

    fun angle(): Double = atan2(velocity.y.toDouble(), velocity.x.toDouble())

    fun trailOffset(p: Offset): Offset {
        val speed = sqrt(velocity.x * velocity.x + velocity.y * velocity.y)
        // Below speed 1 the point is returned as is. Otherwise it shifts 32 px against the motion,
        // so velocity (0,5) gives p minus (0,32).
        if (speed <= 1f) return p
        val fade = 32f
        return Offset(
            p.x - velocity.x / speed * fade,
            p.y - velocity.y / speed * fade
        )
    }
}
