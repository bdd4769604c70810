/*
 * Sets up the app's single activity and its Compose navigation. The activity gets an `AppStore`
 * from `viewModels` and renders `AppRoot` inside `EchooTheme`. `AppRoot` collects the store's
 * state and keeps the current `Screen` in remembered state. It swaps screens with a crossfade, and
 * each screen's callbacks move navigation on by assigning `current`. An empty library replaces the
 * whole tree with a fallback message. Otherwise an update dialog and an automatic update checker
 * are layered on top, depending on local flags and the onboarding state.
 */
package com.xt.echoo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.xt.echoo.data.AppStore
import com.xt.echoo.ui.AutoUpdateChecker
import com.xt.echoo.ui.FavoriteDetailScreen
import com.xt.echoo.ui.FavoritesScreen
import com.xt.echoo.ui.MainScreen
import com.xt.echoo.ui.OnboardingScreen
import com.xt.echoo.ui.SettingsScreen
import com.xt.echoo.ui.SplashScreen
import com.xt.echoo.ui.UpdateCheckDialog
import com.xt.echoo.ui.theme.EchooTheme
import com.xt.echoo.ui.theme.LocalEchoColors
import com.xt.echoo.ui.theme.wenkai

/**
 * Echoo · MainActivity (Android)
 *
 * 使用 [AppStore] 作为全局状态容器，在 [EchooTheme] 中渲染 AppRoot。
 */
class MainActivity : ComponentActivity() {

    /**
     * Built lazily by the factory on first access. Because it is a ViewModel, the same store is
     * kept across configuration changes of this activity.
     */
    private val store: AppStore by viewModels { AppStore.factory(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs after `enableEdgeToEdge`, so the content is laid out edge to edge from its first
        // frame.
        setContent {
            EchooTheme {
                AppRoot(store = store)
            }
        }
    }
}

@Composable
fun AppRoot(store: AppStore) {
    val palette = LocalEchoColors.current

    // Each new emission from the store recomposes `AppRoot`. Only `hasSeenOnboarding` is read
    // here, by the splash callback and the update-check condition.
    val state by store.state.collectAsState()
    // Held with `remember`, not a saveable state, so a recreated activity starts again at
    // `Splash`.
    var current by remember { mutableStateOf<Screen>(Screen.Splash) }
    // Set by the settings screen's update callback and cleared by the dialog's dismiss callback.
    // It is independent of which screen is showing.
    var showUpdateDialog by remember { mutableStateOf(false) }

    // 内容库为空（加载失败）时显示兜底提示
    if (store.library.isEmpty) {
        Surface(modifier = Modifier.fillMaxSize(), color = palette.bg) {
            Column(
                modifier = Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "内容加载失败",
                    style = wenkai(20.sp).copy(color = palette.ink),
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "请重新安装或反馈给 feedback@mail.example",
                    style = wenkai(14.sp).copy(color = palette.fade),
                )
            }
        }
        // Returning here also skips the update dialog and the auto checker below, so neither runs
        // while the library is empty.
        return
    }

    Surface(modifier = Modifier.fillMaxSize().background(palette.bg), color = palette.bg) {
        // The lambda receives the screen `s` being drawn, which during the 800 ms fade can be the
        // outgoing one. That is why the branches read `s` and not `current`.
        Crossfade(targetState = current, animationSpec = tween(800), label = "screenSwap") { s ->
            when (s) {
                Screen.Splash -> SplashScreen {
                    // The onboarding flag is read when the splash reports it is done, not when the
                    // splash first appears.
                    current = if (state.hasSeenOnboarding) Screen.Main else Screen.Onboarding
                }
                Screen.Onboarding -> OnboardingScreen {
                    // The flag is persisted before switching, so the next launch's splash goes
                    // straight to `Main`.
                    store.finishOnboarding()
                    current = Screen.Main
                }
                Screen.Main -> MainScreen(
                    store = store,
                    onOpenFavorites = { current = Screen.Favorites },
                    onOpenSettings = { current = Screen.Settings },
                )
                Screen.Favorites -> FavoritesScreen(
                    store = store,
                    onBack = { current = Screen.Main },
                    onOpenCard = { card -> current = Screen.FavoriteDetail(card.id) },
                )
                Screen.Settings -> SettingsScreen(
                    onBack = { current = Screen.Main },
                    onOpenOnboarding = { current = Screen.Onboarding },
                    onCheckUpdate = { showUpdateDialog = true },
                )
                is Screen.FavoriteDetail -> {
                    val card = store.library.card(s.cardId)
                    if (card != null) {
                        FavoriteDetailScreen(store = store, card = card, onBack = { current = Screen.Favorites })
                    } else {
                        // 卡片不存在时退回收藏列表
                        LaunchedEffect(Unit) { current = Screen.Favorites }
                    }
                }
            }
        }
    }

    // Drawn after the `Surface`, so the dialog overlays whichever screen is current.
    if (showUpdateDialog) {
        UpdateCheckDialog(onDismiss = { showUpdateDialog = false })
    }

    // 已看过引导且不在启动页时自动检查更新
    if (state.hasSeenOnboarding && current !is Screen.Splash) {
        AutoUpdateChecker()
    }
}
