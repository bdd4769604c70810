package com.xt.echoo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.xt.echoo.data.AppStore
import com.xt.echoo.ui.theme.EchooTheme

/**
 * Echoo · MainActivity (Android)
 *
 * 使用 [AppStore] 作为全局状态容器，在 [EchooTheme] 中渲染 AppRoot。
 */
class MainActivity : ComponentActivity() {

    /**
     * The factory is passed the activity, but the store keeps only the application context, so the
     * store can outlive rotations without holding this activity.
     */
    private val store: AppStore by viewModels { AppStore.factory(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            EchooTheme {
                // All screens read the same store instance, which survives configuration changes
                // because it is scoped by viewModels.
                AppRoot(store = store)
            }
        }
    }
}
