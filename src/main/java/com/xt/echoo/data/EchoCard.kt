/*
 * One card from the library; category is null when the key is unknown or absent.
 */
package com.xt.echoo.data

data class EchoCard(
    val id: String,
    val question: String,
    val interpretation: String,
    val category: CardCategory?,
)
