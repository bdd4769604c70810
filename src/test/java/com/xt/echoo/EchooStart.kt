package com.xt.echoo

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (see README): launches MainActivity under Robolectric, lets the 3 s splash
 * pass and prints the text that the screen shows. Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
class EchooStart {
    /**
     * Unlike AppTest's empty rule, this one launches MainActivity itself and leaves the clock
     * auto-advancing.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.mainClock.advanceTimeBy(4_000)
        // Each Text entry of each node prints on its own line.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
            .fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println(it.text) }
    }
}
