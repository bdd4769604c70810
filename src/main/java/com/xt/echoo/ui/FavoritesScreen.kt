/*
 * Shows the user's favourite cards as a filterable list and opens a chosen card in a detail
 * screen. FavoritesScreen resolves the favourite ids from the store's state into cards. It derives
 * the categories that occur among them and keeps the selected filter as local Compose state.
 * CategoryFilter only reports a choice back through onSelect, so the screen owns the filter.
 * FavoriteRow draws each visible card, and FavoriteDetailScreen places a top bar above
 * InterpretationScreen for one card.
 */
package com.xt.echoo.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.xt.echoo.data.AppStore
import com.xt.echoo.data.CardCategory
import com.xt.echoo.data.EchoCard
import com.xt.echoo.ui.theme.LocalEchoColors
import com.xt.echoo.ui.theme.wenkai

// 收藏列表
@Composable
fun FavoritesScreen(store: AppStore, onBack: () -> Unit, onOpenCard: (EchoCard) -> Unit) {
    val c = LocalEchoColors.current
    val state by store.state.collectAsState()
    // The list keeps the order of favoriteCardIds, and mapNotNull drops any id that
    // store.library.card returns null for, so those ids show no row.
    val cards = state.favoriteCardIds.mapNotNull { store.library.card(it) }
    // 分类筛选：null = 全部；只展示收藏里有的分类，按固定顺序
    var filter by remember { mutableStateOf<CardCategory?>(null) }
    // Keyed on cards, which compares lists by content, so the category list is rebuilt only when
    // the resolved favourites change. It follows CardCategory declaration order, not favourite
    // order, and cards with a null category add nothing, so they appear only under "全部".
    val categories = remember(cards) {
        val present = cards.mapNotNull { it.category }.toSet()
        CardCategory.values().filter { it in present }
    }
    // The filter can outlive its category: if the last card of the chosen category is
    // unfavourited, shown becomes empty. The category then vanishes from the menu, the chip still
    // shows its name, and the "no favourites in this category" message appears until another
    // choice is made.
    val shown = if (filter == null) cards else cards.filter { it.category == filter }
    // Sends the system back gesture to the same onBack callback as the top bar's back button.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(c.bg).navigationBarsPadding()) {
        TopBar(title = "收藏", onBack = onBack)
        // The filter row is shown only when at least one favourite resolves to a card. With none,
        // the whole area is the empty-state view instead.
        if (cards.isEmpty()) {
            EmptyFavorites()
        } else {
            CategoryFilter(categories, filter) { filter = it }
            if (shown.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                    Text(
                        "这个分类下还没有收藏",
                        modifier = Modifier.padding(top = 60.dp),
                        style = wenkai(13.sp).copy(color = c.fade)
                    )
                }
            } else {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    items(shown) { card ->
                        FavoriteRow(card) { onOpenCard(card) }
                    }
                }
            }
        }
    }
}

// 分类筛选：一行下拉，默认「全部」，可切换到单个分类
@Composable
private fun CategoryFilter(
    categories: List<CardCategory>,
    selected: CardCategory?,
    onSelect: (CardCategory?) -> Unit
) {
    val c = LocalEchoColors.current
    // Controls whether the menu is shown. It is local to this composable, and every menu item
    // closes it after passing its choice to onSelect.
    var open by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The Box holds both the chip and the DropdownMenu, so the menu opens anchored to the
        // chip.
        Box {
            Row(
                Modifier.clip(RoundedCornerShape(50)).background(c.card)
                    .clickable { open = true }
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(selected?.displayName ?: "全部", style = wenkai(13.sp).copy(color = c.ink))
                Spacer(Modifier.width(6.dp))
                Icon(Icons.Filled.ArrowDropDown, null, Modifier.size(16.dp), tint = c.fade)
            }
            DropdownMenu(
                expanded = open, onDismissRequest = { open = false },
                modifier = Modifier.background(c.card)
            ) {
                // "全部" is always the first entry and selects null, which clears the filter. The
                // entry for the current selection is drawn in c.warm and the others in c.ink.
                DropdownMenuItem(
                    text = { Text("全部", style = wenkai(13.sp).copy(color = if (selected == null) c.warm else c.ink)) },
                    onClick = { onSelect(null); open = false }
                )
                categories.forEach { cat ->
                    DropdownMenuItem(
                        text = { Text(cat.displayName, style = wenkai(13.sp).copy(color = if (selected == cat) c.warm else c.ink)) },
                        onClick = { onSelect(cat); open = false }
                    )
                }
            }
        }
        // Takes up the rest of the row's width, keeping the chip at the start.
        Spacer(Modifier.weight(1f))
    }
}

/**
 * Fills the content area when there are no favourite cards at all, centring a heart icon, a title
 * and a hint in the faded colour.
 */
@Composable
private fun EmptyFavorites() {
    val c = LocalEchoColors.current
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Outlined.FavoriteBorder, null, Modifier.size(40.dp), tint = c.fade)
        Spacer(Modifier.height(16.dp))
        Text("还没有收藏", style = wenkai(16.sp).copy(color = c.fade))
        Spacer(Modifier.height(6.dp))
        Text(
            "读到触动你的句子时，点心形收藏",
            style = wenkai(13.sp).copy(color = c.fade.copy(alpha = 0.7f))
        )
    }
}

/**
 * Draws one favourite as a rounded, shadowed card that is clickable across its whole area. It
 * shows an optional category label, then the question, then a short preview of the interpretation.
 */
@Composable
private fun FavoriteRow(card: EchoCard, onClick: () -> Unit) {
    val c = LocalEchoColors.current
    Column(
        Modifier.fillMaxWidth()
            .shadow(2.dp, RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .background(c.card)
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 18.dp)
    ) {
        // The label and its spacer are added only when the card has a category, so cards without
        // one start directly with the question.
        card.category?.let {
            Text(it.displayName, style = wenkai(11.sp).copy(color = c.fade, letterSpacing = 1.sp))
            Spacer(Modifier.height(8.dp))
        }
        Text(card.question, style = wenkai(17.sp).copy(color = c.warm))
        Spacer(Modifier.height(8.dp))
        // The interpretation is cut to two lines with an ellipsis, so long texts keep all rows
        // compact.
        Text(
            card.interpretation,
            style = wenkai(14.sp).copy(color = c.fade),
            maxLines = 2, overflow = TextOverflow.Ellipsis
        )
    }
}

// 收藏详情：顶栏加解读界面
@Composable
fun FavoriteDetailScreen(store: AppStore, card: EchoCard, onBack: () -> Unit) {
    val c = LocalEchoColors.current
    Column(Modifier.fillMaxSize().background(c.bg)) {
        // The empty title leaves only the back action. The same onBack is also passed into
        // InterpretationScreen below.
        TopBar(title = "", onBack = onBack)
        InterpretationScreen(store, card, onBack)
    }
}
