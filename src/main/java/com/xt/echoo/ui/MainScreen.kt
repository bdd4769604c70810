/*
 * Runs the home screen's draw flow: a 20-cell grid, a button that draws a card from the store, and
 * an animated hand-off to the card view. MainScreen keeps all state in remembered holders: the
 * phase, the drawn card, the per-cell characters and revealed flags, and the animation values. It
 * hands these to GridScreen and to suspend helpers launched on one coroutine scope, and the phase
 * value decides which layers are shown. The card layer can only appear after onDraw has set
 * drawnCard, because it starts null. The pure functions at the end compute character placement,
 * press depth, and each cell's idle opacity and tone from its index and the elapsed time.
 */
package com.xt.echoo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.xt.echoo.data.AppStore
import com.xt.echoo.data.DrawPhase
import com.xt.echoo.data.EchoCard
import com.xt.echoo.ui.theme.LocalEchoColors
import com.xt.echoo.ui.theme.wenkai
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

/** 首页：米字格 + 收藏 / 设置入口 + 抽一句；抽到后切换到解读卡片。 */
@Composable
fun MainScreen(
    store: AppStore,
    onOpenFavorites: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val phase = remember { mutableStateOf(DrawPhase.Idle) }
    val drawnCard = remember { mutableStateOf<EchoCard?>(null) }
    // The 20-slot lists are indexed by grid cell 0..19 and read by index in GridScreen, so their
    // length must match the grid's fixed item count of 20.
    val chars = remember { mutableStateListOf<Char?>().apply { repeat(20) { add(null) } } }
    val revealed = remember { mutableStateListOf<Boolean>().apply { repeat(20) { add(false) } } }
    val scope = rememberCoroutineScope()

    // 有收藏时收藏胶囊显示实心爱心
    val state by store.state.collectAsState()
    // Only emptiness matters here, so one favorite or many gives the same filled heart.
    val favorited = state.favoriteCardIds.isNotEmpty()

    // 转场动画
    val cardAlpha = remember { Animatable(0f) }
    // The card starts invisible and at 72% size; the launched helpers animate these two values.
    val cardScale = remember { Animatable(0.72f) }
    val cellExitProgress = remember { Animatable(0f) }
    // Per-cell exit offsets start at zero and are shared by reference with both playInterpretation
    // and GridScreen.
    val cellExitDx = remember { mutableStateListOf<Float>().apply { repeat(20) { add(0f) } } }
    val cellExitDy = remember { mutableStateListOf<Float>().apply { repeat(20) { add(0f) } } }

    fun onDraw() {
        // When drawRandom returns null, the function returns before any state is touched, so the
        // phase stays where it was.
        val card = store.drawRandom() ?: return
        drawnCard.value = card
        val dist = distributeChars(card.question)
        // The lists are overwritten in place rather than replaced, because GridScreen holds these
        // same snapshot lists; every cell is hidden again before the new reveal starts.
        for (i in 0 until 20) {
            chars[i] = dist[i]
            revealed[i] = false
        }
        phase.value = DrawPhase.Shuffling
        // The reveal job gets the same scope, the same revealed list and the same phase holder, so
        // its writes show up directly in this screen.
        scope.launch(block = RevealCells(scope, revealed, phase))
    }

    /** 点击「看看回声」时播放点阵与卡片的转场动画。 */
    fun onViewEcho() {
        scope.launch {
            playInterpretation(
                cellExitDx, cellExitDy, cellExitProgress,
                cardAlpha = cardAlpha, cardScale = cardScale, phase = phase,
            )
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(LocalEchoColors.current.bg)) {
        // 米字格：卡片完全显现前一直绘制
        if (!(phase.value == DrawPhase.Interpretation && cardAlpha.value >= 1f)) {
            GridScreen(
                phase = phase.value,
                chars = chars,
                revealed = revealed,
                cellExitProgress = cellExitProgress.value,
                cellExitDx = cellExitDx,
                cellExitDy = cellExitDy,
                onDraw = { onDraw() },
                onViewEcho = { onViewEcho() },
            )
        }

        // 解读卡片
        if (phase.value == DrawPhase.Interpretation) {
            // If the phase is Interpretation while drawnCard is still null, no card layer is
            // drawn.
            drawnCard.value?.let { card ->
                fun onDismiss() {
                    scope.launch {
                        // The drawnCard holder itself is passed so this helper can change which
                        // card is current.
                        finishInterpretation(
                            chars, revealed, cellExitProgress,
                            cardAlpha = cardAlpha, cardScale = cardScale, phase = phase,
                            currentCard = drawnCard,
                        )
                    }
                }

                fun onBack() {
                    scope.launch {
                        returnToRevealed(cellExitProgress, cardAlpha = cardAlpha, cardScale = cardScale, phase = phase)
                    }
                }

                // The animatable values are read inside the layer block, so each animation frame
                // updates alpha and scale on the layer.
                Box(modifier = Modifier.fillMaxSize().graphicsLayer {
                    alpha = cardAlpha.value
                    scaleX = cardScale.value
                    scaleY = cardScale.value
                }) {
                    InterpretationScreen(
                        store = store, card = card,
                        onDismiss = { onDismiss() },
                        onBack = { onBack() },
                    )
                }
            }
        }

        // 右上角：收藏 + 设置（仅空闲阶段）
        if (phase.value == DrawPhase.Idle) {
            // These entry points are composed only in Idle, so they disappear while a draw or the
            // card view is in progress.
            Row(
                modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(top = 4.dp, end = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FavoritesPill(favorited = favorited, onClick = onOpenFavorites)
                IconChip(icon = Icons.Outlined.Settings, onClick = onOpenSettings)
            }
        }
    }
}

/**
 * 收藏入口胶囊：卡片底色 + 轻阴影。
 * 没收藏时用描边爱心，有收藏后用实心爱心。
 */
@Composable
private fun FavoritesPill(favorited: Boolean, onClick: () -> Unit) {
    val c = LocalEchoColors.current
    val shape = RoundedCornerShape(50)
    Row(
        modifier = Modifier
            .shadow(2.dp, shape) // 比主按钮阴影更轻
            .clip(shape)
            .background(c.card)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (favorited) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
            null, Modifier.size(14.dp), tint = c.warm,
        )
        Text("收藏", style = wenkai(14.sp).copy(color = c.warm))
    }
}

/** 图标按钮（设置）。 */
@Composable
private fun IconChip(icon: ImageVector, onClick: () -> Unit) {
    val c = LocalEchoColors.current
    // The 36dp clickable box gives a larger touch target than the 16dp icon inside it.
    Box(modifier = Modifier.size(36.dp).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(16.dp), tint = c.fade)
    }
}

/** 米字格主画面：标题 + 20 格（题目字 / 点阵）+ 底部按钮。 */
@Composable
private fun GridScreen(
    phase: DrawPhase,
    chars: List<Char?>,
    revealed: List<Boolean>,
    cellExitProgress: Float = 0f,
    cellExitDx: List<Float> = List(20) { 0f },
    cellExitDy: List<Float> = List(20) { 0f },
    onDraw: () -> Unit,
    onViewEcho: () -> Unit,
) {
    val c = LocalEchoColors.current
    val density = LocalDensity.current
    var time by remember { mutableStateOf(0.0) }
    // The effect is keyed on phase, so it restarts on every phase change. Outside Idle it returns
    // at once and time freezes at its last value. On returning to Idle, start is re-read, so time
    // counts from 0 again. The loop updates time once per frame until a phase change or leaving
    // composition cancels it.
    LaunchedEffect(phase) {
        if (phase != DrawPhase.Idle) return@LaunchedEffect
        val start = withFrameNanos { it }
        while (true) { val t = withFrameNanos { it }; time = (t - start) / 1e9 }
    }

    // 手指按住拖动：格子产生「海绵按压」（仅空闲 / 揭晓阶段）
    var finger by remember { mutableStateOf<Offset?>(null) }
    var boxOrigin by remember { mutableStateOf(Offset.Zero) }
    // 每格的位置，按格 index 记
    val gridState = remember { mutableStateMapOf<Int, Rect>() }
    Column(
        modifier = Modifier.fillMaxSize().background(c.bg)
            .statusBarsPadding().navigationBarsPadding().padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.weight(1f))
        Text("小回声", style = wenkai(30.sp).copy(color = c.deep))
        Spacer(Modifier.height(28.dp))

        // 米字格：4 列 × 5 行，共 20 格
        Box(
            modifier = Modifier.fillMaxWidth()
                .onGloballyPositioned { boxOrigin = it.positionInWindow() }
                .pointerInput(phase) {
                    // Keying on phase restarts this block on each change, and in phases other than
                    // Idle and Revealed no drag detector is installed.
                    if (phase != DrawPhase.Idle && phase != DrawPhase.Revealed) return@pointerInput
                    detectDragGestures(
                        onDragStart = { finger = it + boxOrigin },
                        onDrag = { ch, _ -> finger = ch.position + boxOrigin; ch.consume() },
                        onDragEnd = { finger = null },
                        onDragCancel = { finger = null },
                    )
                },
        ) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Twenty items in four fixed columns make five rows.
                items(20) { i ->
                    GridCell(
                        i, phase, gridState, density,
                        cellExitDx, cellExitProgress, cellExitDy, chars, revealed, time, finger,
                    )
                }
            }
        }

        Spacer(Modifier.weight(1f))
        // 底部：空闲时「抽一句」，揭晓后「看看回声」
        when (phase) {
            // Other phases get a 52dp blank box so the weighted spacers keep the grid in the same
            // place when the button disappears.
            DrawPhase.Idle -> WarmButton(text = "抽一句", onClick = onDraw)
            DrawPhase.Revealed -> WarmButton(text = "看看回声", onClick = onViewEcho)
            else -> Box(Modifier.height(52.dp))
        }
        Spacer(Modifier.height(44.dp))
    }
}

/** 实心胶囊按钮（抽一句 / 看看回声共用）。 */
@Composable
fun WarmButton(text: String, onClick: () -> Unit) {
    val c = LocalEchoColors.current
    Box(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 48.dp)
            .shadow(6.dp, RoundedCornerShape(50))
            .clip(RoundedCornerShape(50)).background(c.warm)
            .clickable(onClick = onClick).padding(vertical = 15.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, style = wenkai(18.sp).copy(color = Color.White)) }
}

/** 把 question 的前 20 个字居中放进 20 个位置，其余为 null。 */
private fun distributeChars(question: String): List<Char?> {
    // toList splits by UTF-16 char, so a character outside the BMP takes two slots, and anything
    // past 20 chars is dropped.
    val list = question.toList().take(20)
    val n = list.size
    // For a 7-char question, offset = (20 - 7) / 2 = 6, so cells 6..12 are filled. An odd
    // remainder leaves the extra empty cell at the end, and questions of 20 or more chars get
    // offset 0.
    val offset = (20 - n) / 2
    return MutableList<Char?>(20) { null }.also {
        for (i in 0 until n) it[offset + i] = list[i]
    }
}

/** 手指压产生的「海绵按压」形变深度（px）。 */
internal fun spongeDepression(finger: Offset?, rect: Rect?, density: Float): Float =
    if (finger == null || rect == null) 0f
    else { val dx = rect.center.x - finger.x; val dy = rect.center.y - finger.y
        // The effect radius is 95dp in pixels, and depth falls off quadratically to 0 at the edge.
        // With density 2 the radius is 190px, and a finger 95px from the cell center gives t =
        // 0.5, so depth = 0.25 * 9 * 2 = 4.5px; directly on the center the depth peaks at 9 *
        // density.
        val d = sqrt(dx * dx + dy * dy); val r = 95f * density
        if (d >= r) 0f else { val t = 1f - d / r; t * t * 9f * density } }

/** 首页点阵单格呼吸透明度（0.05 ~ 0.23）。 */
internal fun idleDotOpacity(i: Int, time: Double): Float {
    // i / 4 ranges 0..4 and i % 4 ranges 0..3, and (2, 1.5) is the middle of that range. The
    // largest distance is sqrt(4 + 2.25) = 2.5, so dividing by sqrt(6.25) maps distance to 0..1,
    // which becomes a delay of up to 0.45 of a 5.5s cycle.
    val col = (i / 4).toDouble(); val row = (i % 4).toDouble()
    val dx = col - 2.0; val dy = row - 1.5
    val d = time / 5.5 - sqrt(dx * dx + dy * dy) / sqrt(6.25) * 0.45
    // Worked value: for i = 0 at time 0, d = -0.45 and sin(-0.9π) ≈ -0.309, so the result is 0.05
    // + 0.691 / 2 * 0.18 ≈ 0.112; the range is 0.05 to 0.23.
    return (0.05 + (sin(d * 2 * PI) + 1) / 2 * 0.18).toFloat()
}

/** 首页点阵单格变色系数 ∈ [-1,1]。 */
internal fun idleCellTone(i: Int, time: Double): Float {
    // The remainder is taken before the division, giving each cell a fixed phase of k/31 of a full
    // turn; for i = 0 that is 11/31 of 2π.
    val phx = (i * 37 + 11) % 31 / 31.0 * 2 * PI
    // The period runs from 6.5s up to 6.5 + 10/11 * 3.5 ≈ 9.68s; for i = 0 it is 6.5 + 3/11 * 3.5
    // ≈ 7.45s, so cells drift out of step over time.
    val per = 6.5 + (i * 7 + 3) % 11 / 11.0 * 3.5; val ph = time / per * 2 * PI + phx
    return sin(ph).toFloat()
}
