/*
 * Keeps the app's persisted state in a ViewModel and performs the random card draw. The state is
 * loaded once from a JSON string in SharedPreferences when the store is built. It is then exposed
 * as a `StateFlow`. Every change goes through `mutate`, which publishes the new value and then
 * writes the whole state back as JSON. The draw prefers cards never seen before and avoids the
 * most recent draws, then records its pick in the history and the seen list. The companion factory
 * builds the store with the application context and a loaded `ContentLibrary`.
 */
package com.xt.echoo.data

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Echoo · 全局状态存储 + 抽签逻辑
 *
 * 状态以 JSON 形式持久化到 SharedPreferences。
 */
class AppStore(
    private val ctx: Context,
    val library: ContentLibrary,
) : ViewModel() {

    /**
     * Must be declared before `_state`, because `load()` runs in `_state`'s initializer and reads
     * `prefs`.
     */
    private val prefs = ctx.getSharedPreferences("Echoo.PersistedAppState.v1", Context.MODE_PRIVATE)

    private val _state = MutableStateFlow(load())
    val state: StateFlow<PersistedAppState> = _state.asStateFlow()

    val needsOnboarding: Boolean get() = !_state.value.hasSeenOnboarding

    val favoriteCards: List<EchoCard>
        get() = _state.value.favoriteCardIds.mapNotNull { library.card(it) }

    fun finishOnboarding() {
        mutate { it.copy(hasSeenOnboarding = true) }
    }

    fun toggleFavorite(card: EchoCard) {
        mutate { s ->
            val ids = s.favoriteCardIds.toMutableList()
            // New favorites go to the front, so the list is kept newest first.
            if (ids.contains(card.id)) ids.remove(card.id) else ids.add(0, card.id)
            s.copy(favoriteCardIds = ids)
        }
    }

    /**
     * Reads the current snapshot only. Callers that need updates must observe `state`.
     */
    fun isFavorite(card: EchoCard) = _state.value.favoriteCardIds.contains(card.id)

    /**
     * 抽签：
     * 1. recentIds = 最近 25 条抽取记录对应的 cardId
     * 2. 有未见过的卡时：从（未见过 - recentIds）随机，若空则从未见过的卡中随机
     * 3. 全部见过时：从（全量 - recentIds）随机，若空则全量随机
     * 4. 抽出后写入 drawHistory（最多保留 30 条）与 seenCardIds
     */
    fun drawRandom(): EchoCard? {
        val all = library.cards
        if (all.isEmpty()) return null

        // The history is kept newest first, so the first 25 entries are the 25 most recent draws.
        val recentWindow = _state.value.drawHistory.take(RECENT_AVOID)
        val recentIds = recentWindow.map { it.cardId }.toSet()
        val seenIds = _state.value.seenCardIds.toSet()

        // 优先选「未见过」的卡
        val unseenPool = all.filter { !seenIds.contains(it.id) }
        // Example: 100 cards, 98 seen, and both unseen cards among the recent ids. The filtered
        // list is empty, so the pick falls back to those 2 unseen cards.
        val candidate = if (unseenPool.isNotEmpty()) {
            unseenPool.filter { !recentIds.contains(it.id) }
                .ifEmpty { unseenPool }
        } else {
            // Example: all 10 cards of a library seen and all 10 among the last 25 draws. The
            // filter leaves nothing, so any card may be picked, including a repeat.
            all.filter { !recentIds.contains(it.id) }.ifEmpty { all }
        }
        // The candidate list is never empty here, because `all` is non-empty and both branches
        // fall back to a non-empty list.
        val picked = candidate.random()

        mutate { s ->
            val newHistory = listOf(
                DrawHistoryItem(picked.id, System.currentTimeMillis())
            ) + s.drawHistory
            // Keeps 30 entries, more than the 25-draw avoidance window.
            val trimmed = newHistory.take(30)
            // Adds each id at most once, so the list grows only up to the library size.
            val newSeen = if (s.seenCardIds.contains(picked.id)) s.seenCardIds else s.seenCardIds + picked.id
            s.copy(drawHistory = trimmed, seenCardIds = newSeen)
        }
        return picked
    }

    // ---------------- 私有 ----------------

    private fun mutate(transform: (PersistedAppState) -> PersistedAppState) {
        // The new state is emitted to observers before it is written to storage.
        val next = transform(_state.value)
        _state.value = next
        save(next)
    }

    private fun load(): PersistedAppState {
        // A missing key means a fresh install or cleared data, and gives the default state.
        val raw = prefs.getString(KEY, null) ?: return PersistedAppState()
        // Any parse error discards the whole stored state and returns the defaults.
        return runCatching {
            val obj = JSONObject(raw)
            PersistedAppState(
                favoriteCardIds = obj.optJSONArray("favoriteCardIds").toStringList(),
                seenCardIds = obj.optJSONArray("seenCardIds").toStringList(),
                drawHistory = obj.optJSONArray("drawHistory")?.let { arr ->
                    (0 until arr.length()).map { i ->
                        val item = arr.getJSONObject(i)
                        // A history entry without `cardId` throws, which resets everything through
                        // `runCatching`. A missing `drawnAt` becomes 0.
                        DrawHistoryItem(item.getString("cardId"), item.optLong("drawnAt"))
                    }
                } ?: emptyList(),
                hasSeenOnboarding = obj.optBoolean("hasSeenOnboarding", false),
            )
        }.getOrElse { PersistedAppState() }
    }

    private fun save(s: PersistedAppState) {
        val obj = JSONObject().apply {
            put("favoriteCardIds", JSONArray(s.favoriteCardIds))
            put("seenCardIds", JSONArray(s.seenCardIds))
            put("drawHistory", JSONArray().apply {
                s.drawHistory.forEach { item ->
                    put(JSONObject().apply {
                        put("cardId", item.cardId)
                        put("drawnAt", item.drawnAt)
                    })
                }
            })
            put("hasSeenOnboarding", s.hasSeenOnboarding)
        }
        // `apply` writes asynchronously, so the call returns before the data is on disk.
        prefs.edit().putString(KEY, obj.toString()).apply()
    }

    private fun JSONArray?.toStringList(): List<String> {
        // Accepts the null that `optJSONArray` returns for an absent key.
        if (this == null) return emptyList()
        return (0 until length()).map { getString(it) }
    }

    companion object {
        private const val KEY = "state"
        private const val RECENT_AVOID = 25

        fun factory(ctx: Context): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // Uses the application context, so the store does not hold on to the activity that
                // created the factory.
                val app = ctx.applicationContext
                AppStore(app, ContentLibrary.load(app))
            }
        }
    }
}
