package com.xt.echoo.data

/**
 * Card topic categories, each with a display name.
 * [fromKey] maps a JSON category key to its category; a card's category may be null.
 */
enum class CardCategory(
    val displayName: String,
) {
    /**
     * Declaration order sets each constant's ordinal, so any use of ordinals or entries order
     * depends on it; append new categories rather than reordering.
     */
    Rest("疲惫与休息"),
    Relation("关系与距离"),
    SelfAware("自我认知"),
    Fear("恐惧与焦虑"),
    Anger("愤怒与边界"),
    Please("讨好与逞强"),
    Compare("比较与羡慕"),
    LetGo("放手与告别"),
    Care("自我关怀"),
    Work("工作与意义"),
    Body("身体与感受"),
    Childhood("童年与原生"),
    Money("金钱与匮乏"),
    Change("改变与停滞"),
    ;

    /**
     * JSON keys are camelCase and matched case-sensitively, so "Rest" or "letgo" map to null; a
     * new category needs a key branch here too.
     */
    companion object {
        /** Returns the category for a JSON key, or null for a missing or unknown key. */
        fun fromKey(key: String?): CardCategory? =
            when (key) {
                "rest" -> Rest
                "relation" -> Relation
                "selfAware" -> SelfAware
                "fear" -> Fear
                "anger" -> Anger
                "please" -> Please
                "compare" -> Compare
                "letGo" -> LetGo
                "care" -> Care
                "work" -> Work
                "body" -> Body
                "childhood" -> Childhood
                "money" -> Money
                "change" -> Change
                else -> null
            }
    }
}
