package com.xt.echoo.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Echoo 色板：一份浅色 + 一份深色，通过 CompositionLocal 传递。
 */
data class EchoColors(
    val bg: Color,        // 页面底
    val card: Color,      // 卡片底（正面）
    val cardBack: Color,  // 卡片背面
    val cardHigh: Color,  // 凸起浮层
    val cardLow: Color,   // 模块底
    val cardRim: Color,   // 卡片描边
    val warm: Color,      // 主强调
    val soft: Color,      // 次强调
    val mist: Color,      // 内容块底
    val deep: Color,      // 浅强调
    val ink: Color,       // 正文
    val fade: Color       // 弱文字
)
