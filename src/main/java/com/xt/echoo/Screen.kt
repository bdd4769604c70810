/*
 * Lists every navigation destination; only the favorite detail screen carries data, a card id.
 */
package com.xt.echoo

sealed class Screen {
    data object Splash : Screen()
    data object Onboarding : Screen()
    data object Main : Screen()
    data object Favorites : Screen()
    data object Settings : Screen()
    data class FavoriteDetail(val cardId: String) : Screen()
}
