/*
 * Tests AppStore's draw order, persisted state, favourites order and category key parsing on small
 * card libraries built through the private constructor. Every store is built on the Robolectric
 * application, so a second store made on it reads back the first one's saved state.
 */
package com.xt.echoo.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStoreTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** A library of [n] cards; ContentLibrary is otherwise only made from the app's assets. */
    private fun library(n: Int): ContentLibrary =
        ContentLibrary::class.java.getDeclaredConstructor(List::class.java)
            .apply { isAccessible = true }
            .newInstance(List(n) { EchoCard("c$it", "问$it", "答$it。", null) })

    @Test
    fun drawRandomTakesUnseenCardsFirstThenAvoidsTheLast25Draws() {
        val lib = library(40)
        val store = AppStore(app, lib)
        // The first 40 draws are all distinct: unseen cards come first.
        assertEquals(40, List(40) { store.drawRandom()!!.id }.toSet().size)
        var last = ""
        repeat(40) {
            // The 25 newest history entries, which the next draw must avoid.
            val recent = store.state.value.drawHistory.take(25).map { it.cardId }
            last = store.drawRandom()!!.id
            assertFalse(last in recent)
        }
        val s = store.state.value
        // After 80 draws, the history holds only the 30 newest.
        assertEquals(30, s.drawHistory.size)
        assertEquals(last, s.drawHistory.first().cardId)
        // Every card is seen exactly once, since the list size equals the set size of 40.
        assertEquals(lib.cards.map { it.id }.toSet(), s.seenCardIds.toSet())
        assertEquals(40, s.seenCardIds.size)
        // A new store on the same application reads back an equal state.
        assertEquals(s, AppStore(app, lib).state.value)

        // With fewer cards than the window, every card is recent and the draw falls back to all.
        val small = AppStore(app, library(3))
        repeat(5) { assertNotNull(small.drawRandom()) }
    }

    @Test
    fun malformedStoredStateResetsToDefaults() {
        app.getSharedPreferences("Echoo.PersistedAppState.v1", Context.MODE_PRIVATE).edit()
            .putString("state", """{"hasSeenOnboarding":true,"drawHistory":[{"drawnAt":1}]}""").commit()
        assertEquals(PersistedAppState(), AppStore(app, library(1)).state.value)
    }

    @Test
    fun toggleFavoriteListsNewestFirst() {
        val lib = library(3)
        val (a, b, c) = lib.cards
        val store = AppStore(app, lib)
        // Trace: a, b, c adds three; b removes b; b adds it again as newest, giving b, c, a.
        listOf(a, b, c, b, b).forEach(store::toggleFavorite)
        assertEquals(listOf(b, c, a), store.favoriteCards)
    }

    @Test
    fun categoryKeysMatchExactly() {
        val keys = listOf(
            "rest", "relation", "selfAware", "fear", "anger", "please", "compare",
            "letGo", "care", "work", "body", "childhood", "money", "change",
        )
        // values() order must match the keys' order, one for one.
        assertEquals(CardCategory.values().toList(), keys.map(CardCategory::fromKey))
        // Matching is exact: a different case, an empty string and null all give null.
        listOf("Rest", "letgo", "", null).forEach { assertNull(CardCategory.fromKey(it)) }
    }
}
