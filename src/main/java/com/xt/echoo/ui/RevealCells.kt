/*
 * Flips each of the 20 cells on its own coroutine. Once all of them finish and a 400 ms pause
 * passes, the shared phase becomes Revealed.
 */
package com.xt.echoo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.xt.echoo.data.DrawPhase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.random.Random

internal class RevealCells(
    private val scope: CoroutineScope,
    private val cellFlips: SnapshotStateList<Boolean>,
    private val phase: MutableState<DrawPhase>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(receiverScope: CoroutineScope) {
        // Flip each of the 20 cells a random number of times at a random pace
        val tasks = (0 until 20).map { cell ->
            val interval = Random.nextDouble(0.18, 0.32)
            // Each cell gets 8 to 17 flips, 180 to 320 ms apart, which is at most about 5.4 s.
            val count = Random.nextInt(8, 18)
            scope.launch {
                for (flip in 0 until count) {
                    delay((interval * 1000).toLong())
                    cellFlips[cell] = flip % 2 == 1
                }
                // Ends face-up whatever the parity of count; with count 9 the last flip sets
                // false.
                cellFlips[cell] = true
            }
        }
        for (task in tasks) {
            // Joining every job makes the phase change wait for the slowest cell.
            task.join()
        }
        delay(400L)
        phase.value = DrawPhase.Revealed
    }
}
