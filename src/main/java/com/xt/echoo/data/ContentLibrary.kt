/*
 * Parses the bundled cards.json asset into an immutable card list plus an id index for lookups.
 * load reads the top-level cards array, turns each object into an EchoCard, and maps its category
 * key through CardCategory.fromKey. Any failure while reading or parsing yields an empty library,
 * which isEmpty then reports.
 */
package com.xt.echoo.data

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/** Static card pool loaded from assets `cards.json`. */
class ContentLibrary private constructor(
    val cards: List<EchoCard>,
) {
    /**
     * Built with associateBy, so when two cards share an id, card() returns the one that appears
     * later in the list.
     */
    private val byId: Map<String, EchoCard> = cards.associateBy { it.id }

    fun card(id: String): EchoCard? = byId[id]

    val isEmpty: Boolean get() = cards.isEmpty()

    companion object {
        private const val TAG = "ContentLibrary"

        fun load(context: Context): ContentLibrary {
            return try {
                // use closes the reader and asset stream once the text is read, even when reading
                // throws.
                val jsonText = context.assets.open("cards.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
                val root = JSONObject(jsonText)
                val arr: JSONArray = root.getJSONArray("cards")
                val list = ArrayList<EchoCard>(arr.length())
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // org.json: getString("category") on JSON null may become the literal "null" string — treat as absent.
                    val categoryKey =
                        if (!o.has("category") || o.isNull("category")) {
                            null
                        } else {
                            o.getString("category")
                        }
                    list.add(
                        EchoCard(
                            id = o.getString("id"),
                            question = o.getString("question"),
                            interpretation = o.getString("interpretation"),
                            category = CardCategory.fromKey(categoryKey),
                        ),
                    )
                }
                ContentLibrary(list)
            } catch (e: Throwable) {
                Log.e(TAG, "Failed to load cards.json", e)
                // Because Throwable is caught around the whole loop, one bad entry, such as a card
                // without an id, leaves the library with no cards.
                ContentLibrary(emptyList())
            }
        }
    }
}
