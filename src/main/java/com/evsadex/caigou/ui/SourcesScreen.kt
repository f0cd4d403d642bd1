/*
 * Builds the part-number sourcing screens: a search page, a per-site price summary, a per-site
 * item list and a full-screen image viewer. SourcesTab picks the screen from the navigation route,
 * and both screens read the shared AppState.sources store. SourcesScreen starts a search and
 * renders whatever views() returns. SiteItemsScreen calls views() again and picks out one site's
 * entry. Item cards price the requested quantity through Compare.priceAt and build their watch key
 * from WatchAlgo.ident. Failed sites, model links and the exit icon all set AppState.sheet to open
 * a site page in an overlay.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.outlined.NotificationAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.evsadex.caigou.AppState
import com.evsadex.caigou.SheetItem
import com.evsadex.caigou.WatchStore
import com.evsadex.caigou.core.Compare
import com.evsadex.caigou.core.Fmt
import com.evsadex.caigou.core.SourceView
import com.evsadex.caigou.core.WatchAlgo
import com.evsadex.caigou.core.a
import com.evsadex.caigou.core.d
import com.evsadex.caigou.core.dbl
import com.evsadex.caigou.core.s
import com.evsadex.caigou.web.SourceLookup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** 站点缩写标签。 */
internal val SHORT = mapOf(
    "szlcsc" to "立创", "ickey" to "云汉", "bomman" to "圣禾堂",
    "digikey" to "得捷", "mouser" to "贸泽",
)

/** 商城开关：轻点开启或关闭该站点的查询。 */
@Composable
fun MallToggleChips() {
    // Draws one chip per site in WatchStore.allSites and labels it from SHORT, falling back to the
    // raw site id. The click handler captures `on` from this composition and writes its negation.
    for (site in WatchStore.allSites) {
        val on = AppState.sourceOn(site)
        FilterChip(selected = on, onClick = { AppState.setSource(site, !on) }, label = { Text(SHORT[site] ?: site) })
    }
}

/** 关注按钮图标：已关注为实心。 */
@Composable
fun WatchIcon(watched: Boolean) {
    // The second argument is the content description, so the spoken label also reflects whether
    // the item is watched.
    Icon(if (watched) Icons.Filled.NotificationsActive else Icons.Outlined.NotificationAdd, if (watched) "已关注" else "关注")
}

/** 大图浮层的关闭按钮文字。 */
@Composable
fun CloseLabel() {
    Text("关闭", color = Color.White)
}

/** 型号搜索页；路由 "site:<站点>" 进入该站的商品列表。 */
@Composable
fun SourcesTab(nav: NavStack) {
    // A null route, or any route without the "site:" prefix, shows the search page; for example
    // "site:mouser" opens SiteItemsScreen for "mouser".
    NavAnimated(nav) { r ->
        if (r != null && r.startsWith("site:")) SiteItemsScreen(r.removePrefix("site:"), nav)
        else SourcesScreen(nav)
    }
}

/**
 * Search page: a query field, then either recent searches (when no part number is active) or the
 * per-site comparison for the current s.pn.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SourcesScreen(nav: NavStack) {
    val s = AppState.sources
    // query and qty are seeded from the store only on first composition, because remember has no
    // key, so later store changes do not overwrite what the user typed. A stored qty of 0 or less
    // shows as an empty field.
    var query by remember { mutableStateOf(s.pn) }
    var qty by remember { mutableStateOf(if (s.qty > 0) s.qty.toString() else "") }
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // The lambda reads the delegated `query` when it is invoked, so it searches the current text
    // even though it is remembered. It hides the keyboard and clears focus before calling
    // s.search.
    val search = remember(keyboard, focus, s) {
        {
            keyboard?.hide(); focus.clearFocus(); s.search(query)
        }
    }
    // Searching needs non-blank text and at least one enabled site.
    val canSearch = query.isNotBlank() && s.sites.isNotEmpty()
    Scaffold(
        topBar = {
            if (s.pn.isNotEmpty()) TopAppBar(
                title = { Text(s.pn) },
                navigationIcon = {
                    IconButton({ query = ""; s.pn = "" }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                },
                actions = { SourcesScreenTopBarAction(s)(this) },
            )
        },
    ) { pad ->
        LazyColumn(
            modifier = Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
        ) {
            item { SourcesSearchItem(query, { query = it }, qty, { qty = it }, canSearch, search, keyboard, focus, s) }
            // With no active part number and no recent searches, the list holds only the search
            // item.
            if (s.pn.isEmpty()) {
                if (s.recent.isNotEmpty()) {
                    item { RecentSection(s) }
                    item { RecentGroup(s, search, { query = it }) }
                }
            } else {
                // views() returns a pair: the per-site views, which SiteItemsScreen indexes by
                // site id, and the `best` value passed to the site list.
                val (views, best) = s.views()
                item { SectionTitleItem("各网站比价") }
                item { SourceSiteItem(s, views, best, nav) }
            }
        }
    }
}

/** 单个站点的查询概况行：状态说明、最低价；可点时进入商品列表或打开站点页。 */
@Composable
fun SiteSummaryRow(site: String, view: SourceView?, loading: Boolean, best: Boolean, open: () -> Unit) {
    // Order matters. Loading wins, so a stale view is hidden while a query runs, and failures are
    // checked before counts. An error containing "登录" or "验证" gets a matching hint, and an empty
    // error text falls back to "查询失败". With count 3 and bestMoq 10, the line reads "3 条 · 库存 …"
    // followed by " · 起订 10".
    val sub = when {
        loading -> "查询中…"
        view == null -> ""
        !view.ok -> when {
            "登录" in view.error -> "需登录 · 轻点前往"
            "验证" in view.error -> "需验证 · 轻点前往"
            else -> "${view.error.ifEmpty { "查询失败" }} · 轻点打开网站"
        }
        view.count == 0 -> "无完全匹配的型号"
        else -> buildString {
            append("${view.count} 条 · 库存 ${Fmt.n(view.stock)}")
            if (view.bestShort) append(" · 库存不足")
            if (view.bestMoq > 0) append(" · 起订 ${Fmt.n(view.bestMoq.toDouble())}")
        }
    }
    // 有结果时进入列表；查询失败时在浮层打开站点页
    val click: (() -> Unit)? =
        if (view != null && view.ok && view.count > 0) open
        else if (view != null && !view.ok) remember(view, site) { { AppState.sheet = SheetItem(view.url, site) } }
        else null
    val colors = ListItemDefaults.colors(containerColor = Color.Transparent)
    ListItem(
        headlineContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(SourceLookup.name(site), fontWeight = FontWeight.Medium)
                if (best) {
                    Spacer(Modifier.width(6.dp))
                    SmallTag("最便宜", green, true)
                }
            }
        },
        modifier = if (click != null) Modifier.clickable(onClick = click) else Modifier,
        supportingContent = {
            if (sub.isNotEmpty()) Text(
                sub,
                color = if (view != null && !view.ok) orange else MaterialTheme.colorScheme.onSurfaceVariant
            )
        },
        trailingContent = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The spinner replaces the price. A price appears only for an ok view with
                // minPrice above 0, so a zero price leaves the slot empty.
                if (loading) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                } else if (view != null && view.ok && view.minPrice > 0) {
                    Text(
                        Fmt.p(view.minPrice),
                        color = if (best) green else MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold,
                        style = num(MaterialTheme.typography.titleMedium)
                    )
                }
                // The arrow is hidden while loading, even if the row already has a click target
                // from an earlier view.
                if (click != null && !loading) Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    null,
                    tint = MaterialTheme.colorScheme.outline
                )
            }
        },
        colors = colors,
    )
}

/** 单个站点的商品列表。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SiteItemsScreen(site: String, nav: NavStack) {
    val store = AppState.sources
    // view is null when the store has no entry for this site. The list is then empty and the top
    // bar shows no open-site icon.
    val view = store.views().first[site]
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(SourceLookup.name(site)) },
                navigationIcon = {
                    IconButton({ nav.pop() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                },
                actions = {
                    if (view != null) IconButton({ AppState.sheet = SheetItem(view.url, site) }) {
                        Icon(Icons.AutoMirrored.Filled.ExitToApp, null)
                    }
                },
            )
        },
    ) { pad ->
        LazyColumn(
            modifier = Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            if (view != null) {
                // At most 40 items are rendered. The "另有 … 条未显示" note uses view.hidden from the
                // store and is not computed from this cut.
                items(view.items.take(40)) { item -> SourceItemCard(item, store.qty, site, store.pn) }
                if (view.hidden > 0) item {
                    Text(
                        "另有 ${view.hidden} 条未显示",
                        Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

/**
 * Loads an image from a URL off the main thread and shows it cropped, or fitted when fit is true.
 */
@Composable
private fun NetImage(url: String, modifier: Modifier, fit: Boolean = false) {
    // Both states are keyed by url, so a new url resets the image to null and the failed flag to
    // false before the effect loads it again.
    var img by remember(url) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(url) { mutableStateOf(false) }
    LaunchedEffect(url) {
        img = withContext(Dispatchers.IO) { decodeUrl(url) }
        // failed becomes true exactly when decodeUrl returns null, which stops the spinner.
        failed = img == null
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        img?.let {
            Image(
                it, null, Modifier.fillMaxSize(),
                contentScale = if (fit) ContentScale.Fit else ContentScale.Crop
            )
        } ?: if (fit && !failed) CircularProgressIndicator(color = Color.White) else Unit
    }
}

/** 全屏查看大图，可缩放、平移。 */
@Composable
fun ZoomImageDialog(url: String, onClose: () -> Unit) {
    // Zoom and pan live as long as the dialog, so each new dialog opens at scale 1 with no offset.
    var scale by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            NetImage(
                url,
                Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // Waits for a first touch, even if another handler already consumed it,
                        // then reads events until every pointer is lifted.
                        awaitEachGesture {
                            awaitFirstDown(requireUnconsumed = false)
                            do {
                                val event = awaitPointerEvent()
                                val zoom = event.calculateZoom()
                                val pan = event.calculatePan()
                                // Only pinch movement, meaning a zoom change or two or more
                                // fingers, is applied and consumed. A one-finger touch stays
                                // unconsumed, so the tap detector below still sees it.
                                if (zoom != 1f || event.changes.size > 1) {
                                    // Scale is clamped to 1–5; for example scale 4 with a 1.5×
                                    // pinch gives 6, which is clamped to 5. Pan accumulates
                                    // without any bound.
                                    scale = (scale * zoom).coerceIn(1f, 5f)
                                    offset += pan
                                    event.changes.forEach { it.consume() }
                                }
                            } while (event.changes.any { it.pressed })
                        }
                    }
                    .pointerInput(Unit) {
                        // A double tap resets zoom and pan, and a single tap closes the dialog.
                        // Because of the double-tap check, a single tap closes only after the
                        // double-tap window passes.
                        detectTapGestures(
                            onDoubleTap = { scale = 1f; offset = Offset.Zero },
                            onTap = { onClose() })
                    }
                    .graphicsLayer { scaleX = scale; scaleY = scale; translationX = offset.x; translationY = offset.y },
                fit = true,
            )
            // The button is padded by the status-bar inset because decorFitsSystemWindows is
            // false, which lets the dialog draw under the status bar.
            TextButton(
                onClose,
                Modifier
                    .align(Alignment.TopEnd)
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(12.dp)
                    .background(
                        Color.Black.copy(alpha = .6f),
                        RoundedCornerShape(50)
                    ),
            ) {
                CloseLabel()
            }
        }
    }
}

/**
 * A value starting with "//" gets "https:" prepended; anything else, including an empty string, is
 * returned unchanged.
 */
private fun absUrl(u: String): String = if (u.startsWith("//")) "https:$u" else u

// ── 商品列表行：型号 + 品牌/封装/批次 + 价格/交期/渠道 + 阶梯 ──
@Composable
fun SourceItemCard(item: JsonObject, qty: Int, site: String, pn: String) {
    val watches = AppState.watches
    val s = remember(item) { { k: String -> item.s(k) } }
    // A quantity below 1 is priced as one unit, so the card still shows a price before any
    // quantity is entered.
    val hit = Compare.priceAt(item, maxOf(qty, 1))
    // Keeps at most 8 ladder entries and reads each as a [quantity, price] pair; entries that are
    // not arrays are dropped.
    val ladder = (item.a("ladder") ?: JsonArray(emptyList())).take(8).mapNotNull {
        (it as? JsonArray)?.let { a -> a.getOrNull(0).dbl() to a.getOrNull(1).dbl() }
    }
    val ident = remember(item) { WatchAlgo.ident(item) }
    // 已关注：本卡片刚点过关注，或关注列表里已有该商品的标识键
    var optimisticWatched by remember(item) { mutableStateOf(false) }
    // Holds the large-image URL while the zoom dialog is open; null means no dialog.
    var zoom by remember { mutableStateOf<String?>(null) }
    // The watch key is "item|<site>|<ident key>". The optimistic flag makes the icon switch as
    // soon as the button is tapped, without waiting for the watch list to update.
    val watched = optimisticWatched || watches.watchingId("item|$site|${ident["key"].orEmpty()}")
    // The large image falls back to the thumbnail URL when imgBig is empty.
    val thumb = absUrl(s("img")); val big = absUrl(s("imgBig").ifEmpty { s("img") }); val link = s("url")
    Surface(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                // A thumbnail is drawn only when, after absUrl, the URL starts with "http".
                // Tapping it opens the zoom dialog with the large image.
                if (thumb.startsWith("http")) {
                    NetImage(
                        thumb, Modifier
                            .size(52.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.White)
                            .clickable { zoom = big }
                    )
                    Spacer(Modifier.width(12.dp))
                }
                Column(Modifier.weight(1f)) {
                    // The model name becomes a primary-colored, clickable link only when the
                    // item's url is absolute.
                    Text(
                        s("model"),
                        if (link.startsWith("http")) Modifier.clickable {
                            AppState.sheet = SheetItem(link, site)
                        } else Modifier,
                        color = if (link.startsWith("http")) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall
                    )
                    // Joins the non-empty fields among brand, package, code and batch with " · ".
                    // When all four are empty, no line is drawn.
                    val meta =
                        listOf(s("brand"), s("pkg"), s("code"), s("batch")).filter { it.isNotEmpty() }
                            .joinToString(" · ")
                    if (meta.isNotEmpty()) Text(
                        meta,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    if (s("delivery").isNotEmpty()) Text(
                        s("delivery"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Spacer(Modifier.width(8.dp))
                // 加关注：按 WatchAlgo.ident 得到的标识把该商品加入关注
                Column(horizontalAlignment = Alignment.End) {
                    // The flag is set before addItem so the icon switches at once, and any message
                    // from addItem is shown as a snackbar. The button is disabled once the item is
                    // watched, which blocks duplicate adds from this card.
                    IconButton(
                        { optimisticWatched = true; watches.addItem(site, pn, ident) { m -> AppState.snack = m } },
                        Modifier.offset(x = 12.dp).compactTouch(),
                        enabled = !watched,
                    ) {
                        WatchIcon(watched)
                    }
                    // The price appears only when priceAt found a positive price. The "不够需求" line
                    // appears when priceAt reports hit.short.
                    if (hit.price > 0) Text(
                        Fmt.p(hit.price),
                        color = red,
                        fontWeight = FontWeight.SemiBold,
                        style = num(MaterialTheme.typography.titleSmall)
                    )
                    Text(
                        "库存 ${Fmt.n(item.d("stock"))}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = num(MaterialTheme.typography.bodySmall)
                    )
                    if (hit.short) Text("不够需求", color = orange, fontSize = 11.sp)
                    if (s("channel").isNotEmpty()) {
                        Spacer(Modifier.height(3.dp))
                        SmallTag(s("channel"), indigo)
                    }
                }
            }
            if (ladder.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    ladder.forEach { (q, p) ->
                        val now = qty > 1 && q.toInt() == hit.tierQty
                        Column(
                            Modifier
                                .background(
                                    if (now) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceContainerHighest,
                                    RoundedCornerShape(8.dp)
                                )
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                "${Fmt.n(q)}+",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 11.sp,
                                style = num(LocalTextStyle.current)
                            )
                            Text(Fmt.p(p), fontSize = 13.sp, style = num(LocalTextStyle.current))
                        }
                    }
                }
            }
        }
    }
    // The dialog sits outside the card's Surface, and closing it clears zoom.
    zoom?.let { ZoomImageDialog(it) { zoom = null } }
}

// 去掉上下各 8dp 的触控留白，按钮不会撑高所在的列
private fun Modifier.compactTouch(): Modifier = layout { m, constraints ->
    val placeable = m.measure(constraints)
    // Measures the child with the incoming constraints and reports its height minus 16 dp, never
    // below 0. For example, a 48 dp button is reported as 32 dp tall.
    val trim = 8.dp.roundToPx()
    layout(placeable.width, maxOf(0, placeable.height - trim * 2)) {
        // Placing the child 8 dp up keeps it centered in the smaller box; it still draws at full
        // size past the box's top and bottom edges.
        placeable.place(0, -trim)
    }
}
