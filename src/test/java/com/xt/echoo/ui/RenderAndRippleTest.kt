/*
 * Checks the share image's size and how RippleState ends a drag. Release runs the ripple's suspend
 * calls in runBlocking under a frame clock that steps 16 ms per frame and records the ripple's
 * point before each frame. The returned points show the path the ripple takes after release.
 */
package com.xt.echoo.ui

import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ApplicationProvider
import com.xt.echoo.data.CardCategory
import com.xt.echoo.data.EchoCard
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RenderAndRippleTest {
    @Test
    fun shareImageIs1080WideAndAtLeast1352High() {
        // Rendered with and without a category, both in the Dark scheme.
        val card = EchoCard("x", "你上一次真正休息是什么时候？", "累不是错，停下来也不是偷懒。", CardCategory.Rest)
        for (c in listOf(card, card.copy(category = null))) {
            val image = ShareImageRenderer.render(ApplicationProvider.getApplicationContext(), c, ShareImageRenderer.Scheme.Dark)
            assertEquals(1080, image.width)
            assertTrue(image.height >= 1352)
        }
    }

    /** Releases a ripple dragged from (0, 0) to [to], recording its point at every frame. */
    private fun release(to: Offset): Pair<RippleState, List<Offset?>> {
        val ripple = RippleState()
        val points = mutableListOf<Offset?>()
        val clock = object : MonotonicFrameClock {
            var now = 0L
            override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R {
                // Recorded before onFrame, so each entry is the point as the previous frame left
                // it.
                points += ripple.point
                now += 16_000_000L
                return onFrame(now)
            }
        }
        runBlocking(clock) {
            ripple.start(Offset.Zero)
            ripple.update(to)
            ripple.release()
        }
        return ripple to points
    }

    @Test
    fun releaseFlingsAFastDragAndFadesASlowOneInPlace() {
        // A 20 px drag counts as fast: the point ends null and the scale ends at 1.9.
        val (fast, glide) = release(Offset(20f, 0f))
        assertNull(fast.point)
        assertEquals(1.9f, fast.scale.value)
        // From the last point, 500 + 4 × 20 px along the drag.
        assertEquals(20f + 580f, glide.maxOf { it?.x ?: 0f }, 1f)
        // The drag is horizontal, so the glide stays on y = 0.
        assertTrue(glide.all { it == null || it.y == 0f })

        // A 3 px drag counts as slow: it fades out at scale 1.4 without moving from where it was
        // released.
        val (slow, fade) = release(Offset(3f, 0f))
        assertNull(slow.point)
        assertEquals(1.4f, slow.scale.value)
        assertEquals(0f, slow.opacity.value)
        assertTrue(fade.isNotEmpty() && fade.all { it == Offset(3f, 0f) })
    }
}
