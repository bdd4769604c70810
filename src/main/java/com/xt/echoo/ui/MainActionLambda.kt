package com.xt.echoo.ui

import androidx.compose.runtime.MutableState

/**
 * Adapter that lets the main screen action be passed as a no-argument click handler, forwarding
 * both item lists and both state holders.
 */
class MainActionLambda(
    private val store: com.xt.echoo.data.AppStore,
    private val items: androidx.compose.runtime.snapshots.SnapshotStateList<EchoItem>,
    private val otherItems: androidx.compose.runtime.snapshots.SnapshotStateList<EchoItem>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val state: MutableState<Triple<String, com.xt.echoo.data.DrawResult?, MagicModeConfig?>?>,
    private val otherState: MutableState<Triple<String, com.xt.echoo.data.DrawResult?, MagicModeConfig?>?>
) : Function0<kotlin.Unit> {
    override fun invoke() {
        // The paired items/otherItems and state/otherState arguments are passed in this order, so
        // swapping them swaps their roles.
        onMainScreenAction(store, items, otherItems, scope, state, otherState)
    }
}
