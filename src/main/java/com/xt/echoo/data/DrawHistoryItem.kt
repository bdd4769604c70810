/*
 * Records one draw: the drawn card's id and its drawn-at time as a Long.
 */
package com.xt.echoo.data

data class DrawHistoryItem(
    val cardId: String,
    val drawnAt: Long,
)
