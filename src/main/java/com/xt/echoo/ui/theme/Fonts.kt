/*
 * Builds a one-weight font family from a bundled font resource, plus a helper that makes text
 * styles in it; color stays unspecified unless passed, so it resolves from context.
 */
package com.xt.echoo.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

import com.xt.echoo.R

/* LXGW WenKai（霞鹜文楷）字体族，以及使用该字体的文字样式。 */
val WenkaiFamily = FontFamily(Font(R.font.lxgwwenkai_regular, FontWeight.Normal))

/**
 * Only color, size and family are set, so every other style attribute keeps the TextStyle default.
 */
@Composable
fun wenkai(fontSize: TextUnit, color: Color = Color.Unspecified): TextStyle =
    TextStyle(color = color, fontSize = fontSize, fontFamily = WenkaiFamily)
