/*
 * Shows one drawn card full screen: its category, question, interpretation broken at punctuation,
 * a signature, and heart and share buttons, with a button below it that calls onDismiss. The heart
 * reads favoriteCardIds from store.state and flips it through store.toggleFavorite. Drags on the
 * card feed a shared RippleState through start, update, release and cancel helpers launched in a
 * coroutine scope. A Canvas draws a rotated radial-gradient oval from that state's point, scale
 * and opacity. When onBack is given, the system back key, a top-left arrow and a rightward swipe
 * from the left edge all call it.
 */
package com.xt.echoo.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.xt.echoo.data.AppStore
import com.xt.echoo.data.EchoCard
import com.xt.echoo.ui.theme.LocalEchoColors
import com.xt.echoo.ui.theme.wenkai
import kotlinx.coroutines.launch
import kotlin.math.abs

@Composable
fun InterpretationScreen(
    store: AppStore,
    card: EchoCard,
    onDismiss: () -> Unit,
    onBack: (() -> Unit)? = null
) {
    val c = LocalEchoColors.current
    val ctx = LocalContext.current
    val dark = isSystemInDarkTheme()
    val state by store.state.collectAsState()
    // collectAsState recomposes this screen on every store emission, so the heart's filled or
    // outlined look follows the store rather than local state.
    val isFavorited = state.favoriteCardIds.contains(card.id)

    // 收藏按钮弹跳：点击后放大 → 回弹（动画结束时复位）
    var heartBounce by remember { mutableStateOf(false) }
    // A tap sets heartBounce true, which animates the scale to 1.3 over 220 ms. When that run
    // ends, the listener sets it false, so a second 220 ms run brings it back to 1. The result is
    // one pop per tap.
    val heartScale by animateFloatAsState(
        targetValue = if (heartBounce) 1.3f else 1f,
        animationSpec = tween(220),
        label = "heartBounce",
        finishedListener = { heartBounce = false }
    )

    // remember keeps one RippleState across recompositions. The size listener, the drag callbacks
    // and the Canvas below all read or write this same instance.
    val ripple = remember { RippleState() }
    val scope = rememberCoroutineScope()

    // 系统返回键：与左上角返回按钮同款效果
    if (onBack != null) {
        // Registered only when onBack exists. Otherwise the back key is left to whatever handler
        // sits further out.
        BackHandler(onBack = onBack)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp)
            // 左边缘向右滑动返回
            .then(
                if (onBack != null) {
                    // Keyed on card.id, so a new card restarts the detector and resets startX,
                    // startY and fired. The modifier comes after the system-bar and 20 dp
                    // horizontal padding, so x = 0 is the padded content edge, not the screen
                    // edge.
                    Modifier.pointerInput(card.id) {
                        // Example: a drag that starts at x = 10 dp and reaches x = 95 dp with 20
                        // dp of vertical drift gives dx = 85 > 80 and dy = 20 < 70, so it fires.
                        // The same drag starting at x = 40 dp is ignored.
                        val edgePx = 30.dp.toPx()
                        val thresholdPx = 80.dp.toPx()
                        val verticalClampPx = 70.dp.toPx()
                        var startX = 0f
                        var startY = 0f
                        // The fired flag limits onBack to at most one call per drag; onDragStart
                        // clears it for the next drag.
                        var fired = false
                        detectDragGestures(
                            onDragStart = { p ->
                                startX = p.x; startY = p.y; fired = false
                            },
                            onDrag = { change, _ ->
                                if (!fired && startX < edgePx) {
                                    // Both distances are measured from the start point, not summed
                                    // from deltas. The pointer must sit a net 80 dp to the right
                                    // at some moment, and dy is the absolute vertical offset in
                                    // either direction.
                                    val dx = change.position.x - startX
                                    val dy = abs(change.position.y - startY)
                                    if (dx > thresholdPx && dy < verticalClampPx) {
                                        fired = true
                                        onBack()
                                    }
                                }
                            }
                        )
                    }
                } else Modifier
            ),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // ─── 顶部返回按钮（有 onBack 时显示）───
        if (onBack != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // A 44 dp box around the 20 dp icon gives the arrow a larger tap area.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clickable { onBack() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                        contentDescription = "返回",
                        modifier = Modifier.size(20.dp),
                        tint = c.fade
                    )
                }
                Spacer(Modifier.weight(1f))
            }
        }

        // This spacer and the one after the card take equal weight, so the card sits centred in
        // the height left over.
        Spacer(Modifier.weight(1f))

        // ─── 卡片 ───
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 380.dp, max = 560.dp)
                .glossyCard()
                .clip(RoundedCornerShape(24.dp))
                .onSizeChanged { ripple.cardSize = it }
                // 拖动 = 移动涟漪
                .pointerInput(card.id) {
                    // Each drag callback hands its RippleState helper to scope.launch.
                    // onSizeChanged runs earlier in the chain, so cardSize holds the measured
                    // size. change.consume() marks each move as used, so handlers further out,
                    // such as the column's edge-swipe detector, can see it as already taken.
                    detectDragGestures(
                        onDragStart = { pos -> scope.launch { startRipple(ripple, pos) } },
                        onDragEnd = { scope.launch { releaseRipple(ripple) } },
                        onDragCancel = { scope.launch { cancelRipple(ripple) } },
                        onDrag = { change, _ ->
                            scope.launch { updateRipple(ripple, change) }
                            change.consume()
                        }
                    )
                },
            contentAlignment = Alignment.TopStart
        ) {
            // ─── 涟漪光晕 ───
            val pt = ripple.point
            // The glow exists only while ripple.point is non-null; the drag helpers set and clear
            // that point.
            if (pt != null) {
                val rippleColor = c.deep
                val s = ripple.scale.value
                // Modifier.blur has an effect only on Android 12 (API 31) and later, so older
                // devices draw the same glow without blur.
                val rippleMod = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // 自适应模糊：基础轻模糊 + 跟随 scale 增长（scale=5 时 20dp，scale=1 时 4dp）
                    val blurRadius = (4f + (s - 1f) * 4f).dp
                    // matchParentSize lets the Canvas cover the card without changing the Box's
                    // measured size.
                    Modifier.matchParentSize().blur(blurRadius)
                } else {
                    Modifier.matchParentSize()
                }
                Canvas(modifier = rippleMod) {
                    // The oval is centred on trailOffset(pt) rather than on pt itself. angle() is
                    // converted from radians to degrees for rotate, so π/2 becomes 90°.
                    val trail = ripple.trailOffset(pt)
                    val tx = trail.x
                    val ty = trail.y
                    val a = ripple.angle()
                    val deg = (a * 180.0 / kotlin.math.PI).toFloat()
                    val op = ripple.opacity.value
                    // 半径和椭圆尺寸都跟随 scale
                    val centerR = 200.dp.toPx() * s
                    val ew = 600.dp.toPx() * s
                    val eh = 380.dp.toPx() * s

                    // 5 段渐变从中心淡至透明，无边界
                    val gradient = Brush.radialGradient(
                        colorStops = arrayOf(
                            0.0f to rippleColor.copy(alpha = op * 0.34f),
                            0.30f to rippleColor.copy(alpha = op * 0.22f),
                            0.55f to rippleColor.copy(alpha = op * 0.10f),
                            0.80f to rippleColor.copy(alpha = op * 0.03f),
                            1.0f to rippleColor.copy(alpha = 0f),
                        ),
                        center = trail,
                        radius = centerR,
                        tileMode = TileMode.Clamp
                    )
                    // The rotation pivots on the gradient centre, so the oval turns in place
                    // around the glow instead of swinging across the card.
                    withTransform({
                        rotate(deg, pivot = trail)
                    }) {
                        drawOval(
                            brush = gradient,
                            topLeft = Offset(tx - ew / 2, ty - eh / 2),
                            size = Size(ew, eh)
                        )
                    }
                }
            }

            // The text column is declared after the Canvas, so it draws on top of the glow.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 30.dp, vertical = 40.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Copied into a local val so the null check smart-casts it for displayName.
                val cat = card.category
                if (cat != null) {
                    Text(
                        text = cat.displayName,
                        style = wenkai(12.sp).copy(color = c.fade, letterSpacing = 1.sp)
                    )
                    Spacer(Modifier.height(18.dp))
                }

                Text(
                    text = card.question,
                    style = wenkai(24.sp).copy(color = c.warm)
                )
                Spacer(Modifier.height(32.dp))

                // poeticBreak puts each clause on its own line, with lineHeight 34 sp spacing
                // them.
                Text(
                    text = poeticBreak(card.interpretation),
                    style = wenkai(20.sp).copy(lineHeight = 34.sp, color = c.ink)
                )

                // This weight pushes the signature and buttons to the bottom of the card, whose
                // height is held between 380 and 560 dp.
                Spacer(Modifier.weight(1f))

                // ─── 卡片内底部签名 ───
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "～小回声",
                        style = wenkai(13.sp).copy(color = c.fade)
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "一个照见自己的 app",
                        style = wenkai(11.sp).copy(color = c.fade.copy(alpha = 0.7f))
                    )
                }

                Spacer(Modifier.height(8.dp))

                // ─── 卡片右下角：收藏心 + 分享 ───
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clickable {
                                // The store update and the bounce start together. The icon changes
                                // only when the store emits the new favoriteCardIds.
                                store.toggleFavorite(card)
                                heartBounce = true
                            }
                            .scale(heartScale),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = if (isFavorited) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                            contentDescription = "收藏",
                            modifier = Modifier.size(20.dp),
                            tint = if (isFavorited) c.warm else c.fade
                        )
                    }
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .clickable {
                                // The image scheme follows the system dark setting read above, not
                                // the colours in c.
                                val scheme = if (dark) ShareImageRenderer.Scheme.Dark else ShareImageRenderer.Scheme.Light
                                ShareImageRenderer.shareViaIntent(ctx, card, scheme)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Share,
                            contentDescription = "分享",
                            modifier = Modifier.size(18.dp),
                            tint = c.fade
                        )
                    }
                }
            }
        }

        Spacer(Modifier.weight(1f))

        // ─── 再抽一句（独立 WarmButton）───
        WarmButton(text = "再抽一句", onClick = onDismiss)

        Spacer(Modifier.height(20.dp))
    }
}

/**
 * Builds a plain-text version of the card: the optional category in corner brackets, then the
 * question, the interpretation without poeticBreak, and the two-line signature, each separated by
 * a blank line.
 */
private fun shareCardAsText(ctx: Context, card: EchoCard) {
    val text = buildString {
        card.category?.let { append("「${it.displayName}」\n\n") }
        append(card.question).append("\n\n")
        append(card.interpretation).append("\n\n")
        append("～小回声\n一个照见自己的 app")
    }
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // The chooser gets a null title, so the system picks its own heading. The share goes through
    // the chooser from the given context.
    ctx.startActivity(Intent.createChooser(intent, null))
}

/** 在每个中文标点后插入换行，避免诗句整段挤一行 */
private fun poeticBreak(text: String): String {
    // Each character is copied, and a newline is added after any of the seven listed full-width
    // marks. For example, "你好，世界。" becomes "你好，\n世界。". trim then drops the newline left after a
    // closing mark, plus any leading or trailing whitespace in the source text.
    return buildString {
        for (ch in text) {
            append(ch)
            if (ch in "，。！？；：、") append('\n')
        }
    }.trim()
}
