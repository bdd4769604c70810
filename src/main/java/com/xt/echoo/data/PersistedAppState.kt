package com.xt.echoo.data

/**
 * Defaults describe a first launch: nothing favorited, drawn or seen, and onboarding not yet
 * shown.
 */
data class PersistedAppState(
    val favoriteCardIds: List<String> = emptyList(),
    val drawHistory: List<DrawHistoryItem> = emptyList(),
    /** IDs of cards that have been seen. */
    val seenCardIds: List<String> = emptyList(),
    val hasSeenOnboarding: Boolean = false,
)
