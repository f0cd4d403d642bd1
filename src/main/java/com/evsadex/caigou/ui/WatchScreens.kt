/*
 * Draws the monitoring tab with three pages: a list of watches, a log of change events, and one
 * watch's detail page. The page is picked by a route string on a NavStack. List rows and
 * recent-event entries push "watch:<id>" or "events", WatchTab dispatches on that string, and the
 * events and detail screens pop back. Every page reads the shared AppState.watches store at each
 * recomposition and writes back only through its calls, such as setCond, remove, clearEvents and
 * checkAll. Change events hold free-text strings that parseChange splits into titled groups of
 * labelled lines, and tone grades them by keyword so ChangeCard can pick an up, down or neutral
 * marker.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.ArrowCircleUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Business
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evsadex.caigou.AppState
import com.evsadex.caigou.PushInbox
import com.evsadex.caigou.Site
import com.evsadex.caigou.WatchStore
import com.evsadex.caigou.core.Fmt
import com.evsadex.caigou.core.Watch
import com.evsadex.caigou.core.WatchCond
import com.evsadex.caigou.core.WatchEvent
import com.evsadex.caigou.web.SourceLookup
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.abs

// 监控 Tab（列表 / 变化记录 / 详情 三页用 NavAnimated 过渡）
@Composable
fun WatchTab(nav: NavStack) = NavAnimated(nav) { s ->
    when {
        // The id is everything after the "watch:" prefix, so an id that itself contains colons is
        // kept whole. Any other route, including null, falls through to the list page.
        s != null && s.startsWith("watch:") -> WatchDetailScreen(s.removePrefix("watch:"), nav)
        s == "events" -> WatchEventsScreen(nav)
        else -> WatchListScreen(nav)
    }
}

// ===== 列表 =====
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WatchListScreen(nav: NavStack) {
    // The list is read from the shared store on every recomposition, so additions and removals
    // made elsewhere show up without local copies.
    val watches = AppState.watches
    val sync = AppState.sync
    // The filter index is held with rememberSaveable so it survives rotation and process
    // recreation. The push flag, menu flag and refresh flag below use plain remember and reset
    // instead.
    val seg = rememberSaveable { mutableIntStateOf(0) }          // 筛选
    // pushOn is seeded once from PushInbox.enabled. The menu item flips the local flag and writes
    // it straight back to PushInbox.enabled, so the label and the stored setting change together.
    var pushOn by remember { mutableStateOf(PushInbox.enabled) }
    var showMenu by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }          // 下拉刷新中
    val scope = rememberCoroutineScope()

    // 有变化的优先，再按变化时间新→旧
    val sorted = watches.list.sortedWith(compareByDescending<Watch> { it.changed }.thenByDescending { it.lastChange })
    // The index matches the chip positions in WatchListHeader: 1 keeps changed watches, 2 keeps
    // kind "pn", 3 keeps isItem and 4 keeps isSup. Index 0, or any value outside 1 to 4, shows the
    // full sorted list.
    val filtered = when (seg.intValue) {
        1 -> sorted.filter { it.changed }; 2 -> sorted.filter { it.kind == "pn" }
        3 -> sorted.filter { it.isItem }; 4 -> sorted.filter { it.isSup }; else -> sorted
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("监控", maxLines = 1) },
                actions = {
                    Box {
                        // The overflow button only opens the menu. The menu closes itself on
                        // dismiss or after its single item toggles push notifications.
                        IconButton({ showMenu = true }) { Icon(Icons.Default.MoreVert, "更多") }
                        DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                            DropdownMenuItem(text = { Text(if (pushOn) "关闭推送通知" else "开启推送通知") },
                                onClick = { showMenu = false; pushOn = !pushOn; PushInbox.enabled = pushOn })
                        }
                    }
                }
            )
        }
    ) { pad ->
        // 下拉整页 → 全量刷新
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                scope.launch {
                    // refreshing is set inside the coroutine, so the indicator appears as soon as
                    // the launched job starts.
                    refreshing = true
                    // The finally block clears the indicator whether sync.run() returns, throws,
                    // or is cancelled when this composition's scope ends, so the spinner cannot
                    // stay on.
                    try { sync.run() } finally { refreshing = false }
                }
            },
            modifier = Modifier.padding(pad).fillMaxSize()
        ) {
            // The saveable filter state goes in alongside the already filtered list, so the header
            // chips can change the filter while the rows show its current result.
            WatchListBoxContent(watches, seg, filtered, nav)
        }
    }
}

// 列表头：筛选芯片
@Composable
internal fun WatchListHeader(store: WatchStore, filter: MutableIntState) {
    // Chips sit in a horizontally scrolling row, so all five labels stay reachable on narrow
    // screens.
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Reordering this list changes which filter each chip selects in the when in
        // WatchListScreen.
        val chips = listOf("全部", "有变化", "器件", "元件", "供应商")
        // Iterating over indices rather than labels lets each chip compare and write its own
        // position, which is the number the when in WatchListScreen reads.
        items(chips.indices.toList()) { i ->
            FilterChip(selected = filter.intValue == i, onClick = { filter.intValue = i }, label = { Text(chips[i]) })
        }
    }
    // The fixed gap separates the chip row from whatever content the caller places below it.
    Spacer(Modifier.height(6.dp))
}

// 空提示：没有监控 / 当前筛选下没有
@Composable
internal fun WatchListEmpty() {
    // The message checks the whole store, not the filtered list, to tell "no watches at all" apart
    // from "none match the current filter".
    Box(Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) {
        Text(if (AppState.watches.list.isEmpty()) "还没有监控" else "没找到匹配的监控",
            color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

// 检查进度：已查条数 / 总数 · 正在查的型号
@Composable
internal fun RunningWatch(r: WatchStore.Running) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        // The model part is appended only when r.pn is non-empty, giving for example "正在检查 3/12 ·
        // ABC" or just "正在检查 3/12".
        Text("正在检查 ${r.done}/${r.total}" + (if (r.pn.isEmpty()) "" else " · ${r.pn}"),
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Progress is done divided by total as a float, so 3 of 12 fills a quarter of the bar.
        LinearProgressIndicator(progress = { r.done.toFloat() / r.total }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
    }
}

// 全部检查（供应商由浏览器扩展检查，不在其中）；检查进行中不可点
@Composable
internal fun WatchListActions(store: WatchStore) {
    // The button is enabled only while store.running is null, so a second full check cannot be
    // started while one is in progress.
    TextButton(onClick = { store.checkAll() }, enabled = store.running == null, modifier = Modifier.padding(horizontal = 8.dp)) {
        Text("全部检查")
    }
}

/**
 * Returns a click handler rather than navigating directly, so a row can receive it as onClick. The
 * pushed route matches the "watch:" prefix that WatchTab strips.
 */
internal fun watchAction(nav: NavStack, w: Watch): () -> Unit = { nav.push("watch:${w.id}") }

// 列表尾：进入变化记录页
@Composable
internal fun WatchListFooter(nav: NavStack) {
    // Pushes the "events" route, which WatchTab maps to WatchEventsScreen.
    TextButton(onClick = { nav.push("events") }, modifier = Modifier.padding(horizontal = 8.dp)) {
        Text("变化记录 →")
    }
}

/**
 * The section title is a fixed label shown above the recent-change entries.
 */
@Composable
internal fun WatchListEventsHeader() = SectionTitle("最近变化")

// 最近几条变化，点开对应的监控
@Composable
internal fun ColumnScope.WatchGroupContent(store: WatchStore, nav: NavStack) {
    // take(5) shows at most the first five events in the store's order. Dividers go only between
    // entries, and tapping an entry opens the detail route of its wid.
    store.events.take(5).forEachIndexed { i, e ->
        if (i > 0) HorizontalDivider(Modifier.padding(horizontal = 16.dp))
        Box(Modifier.clickable { nav.push("watch:${e.wid}") }) { ChangeCard(e) }
    }
}

// 变化幅度：upGood 时上涨为绿、下跌为红，否则相反；原值为 0 而新值 > 0 时显示「新到」
@Composable
fun Delta(base: Double, now: Double, upGood: Boolean = true) {
    // Example: base 200 and now 230 give ↑15%, and base 8 and now 7.6 give ↓5.0%. A zero or
    // negative base never shows a percentage, and equal values show nothing.
    if (base > 0 && now != base) {
        val up = now > base
        // The change is measured relative to the baseline, so a move from 50 to 100 reads as 100%
        // while a move from 100 to 50 reads as 50%.
        val pct = abs(now - base) / base * 100
        // At 10% and above the figure is rounded to whole percent, and below that it keeps one
        // decimal. Locale.US keeps the decimal point a dot whatever the device locale.
        Text((if (up) "↑" else "↓") + String.format(Locale.US, if (pct >= 10) "%.0f" else "%.1f", pct) + "%",
            color = if (up == upGood) Green else Red, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
            style = num(LocalTextStyle.current))
    } else if (base == 0.0 && now > 0 && upGood) {
        // This label appears only when upGood is true, so a price that goes from 0 to positive
        // (called with upGood false) shows no marker at all.
        Text("新到", color = Green, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

// 监控列表行：类型图标 + 标题 + 状态行 + 库存 / 价格变化
@Composable fun WatchRow(w: Watch, onClick: () -> Unit) {
    // Both snapshots may be null. A null baseline is passed to Delta as 0.0 below, so a first
    // positive stock reading shows as newly arrived.
    val n = w.nowSnap; val o = w.baseSnap
    // A failure newer than the last successful check takes precedence over the check time.
    // Timestamps of 0 count as never, so an unchecked supplier watch gets the extension message
    // and anything else gets "尚未检查".
    val statusLine = when {
        w.lastError > w.lastCheck -> "上次查询失败 · ${agoText(w.lastError)}"
        w.lastCheck > 0 -> "检查于 ${agoText(w.lastCheck)}${if (w.isSup) " · 浏览器扩展" else ""}"
        w.isSup -> "由浏览器扩展检查"
        else -> "尚未检查"
    }
    // 窄屏 / 大字号：数字下移到标题下方
    val vertical = bigFont() || narrow()
    val sub = MaterialTheme.colorScheme.onSurfaceVariant
    // 库存与价格及其相对基线的变化
    val metricsView: @Composable (Alignment.Horizontal) -> Unit = { align ->
        Column(horizontalAlignment = align) {
            // With a live snapshot, stock is always shown and price only when it is above 0. The
            // stock delta treats a rise as good, and the price delta is called with upGood false,
            // so a price drop is green.
            if (n != null && !n.missing) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Delta(o?.stock ?: 0.0, n.stock)
                    Spacer(Modifier.width(4.dp))
                    Text(Fmt.n(n.stock), fontWeight = FontWeight.SemiBold, softWrap = false,
                        style = num(MaterialTheme.typography.bodyLarge))
                }
                // A price of 0 or below is treated as absent, so neither the price text nor its
                // delta is drawn.
                if (n.price > 0) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Delta(o?.price ?: 0.0, n.price, false)
                        Spacer(Modifier.width(4.dp))
                        Text(Fmt.p(n.price), color = sub, softWrap = false,
                            style = num(MaterialTheme.typography.bodySmall))
                    }
                }
            } else if (n != null && n.missing) {
                // A snapshot marked missing replaces all figures with this single red line.
                Text("已下架或售罄", color = Red)
            } else {
                // With no snapshot yet, supplier watches say they are waiting for the browser
                // extension and the rest say nothing has been fetched.
                Text(if (w.isSup) "待浏览器扩展检查" else "暂未取到", color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    // The whole row is the tap target, so the click handler from watchAction covers the icon, text
    // and metrics.
    TapCard(onClick = onClick) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.Top) {
            // 彩色分类缩略图
            Box(Modifier.size(32.dp).background(
                when {
                    // isSup is tested before isItem, here and in the icon choice just below, so a
                    // watch flagged as both gets the supplier colour and icon. The blue fallback
                    // covers every other kind.
                    w.isSup -> Orange; w.isItem -> Indigo; else -> Color(0xFF1E88E5)
                }, RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) {
                Icon(when { w.isSup -> Icons.Outlined.Business; w.isItem -> Icons.Outlined.ViewInAr
                           else -> Icons.Outlined.Layers }, null,
                    modifier = Modifier.size(18.dp), tint = Color.White)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // Two lines are allowed in the vertical layout because the title then has the full
                // width without the metrics beside it.
                Text(w.pn, style = MaterialTheme.typography.titleMedium, maxLines = if (vertical) 2 else 1, overflow = TextOverflow.Ellipsis)
                // The subtitle comes from the store, so it is built the same way here and on the
                // detail page.
                Text(AppState.watches.subtitle(w), style = MaterialTheme.typography.bodySmall, color = sub,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // 有新变化 → 橙点 + "有变化"
                    if (w.changed) {
                        Box(Modifier.size(7.dp).background(Orange, CircleShape))
                        Spacer(Modifier.width(4.dp))
                        Text("有变化", color = Orange, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.width(4.dp))
                    }
                    // The red colour uses the same test as the first statusLine branch, so red
                    // text always reads as a failure message.
                    Text(statusLine, fontSize = 11.sp,
                        color = if (w.lastError > w.lastCheck) Red else sub,
                        maxLines = if (vertical) 2 else 1, overflow = TextOverflow.Ellipsis)
                }
                // 窄屏 / 大字号：变化指标放在标题下方
                if (vertical) { Spacer(Modifier.height(6.dp)); metricsView(Alignment.Start) }
            }
            // 否则变化指标放在右侧
            if (!vertical) { Spacer(Modifier.width(8.dp)); metricsView(Alignment.End) }
        }
    }
}

// 变化文字的语气：+1 好事（到货/增加/降价等），-1 坏事（减少/卖完/涨价等），0 中性
private fun tone(s: String): Int {
    // The positive keywords are checked first, so a string holding both kinds, such as one with
    // both 降 and 卖完, counts as good. Matching is by substring anywhere in the text.
    if (Regex("到货|增加|重新上架|降|新增|达到你设的条件").containsMatchIn(s)) return 1
    // Only reached when no positive keyword matched, so these words decide the tone only on their
    // own.
    if (Regex("减少|卖完|找不到|下架|涨|少了").containsMatchIn(s)) return -1
    // Text with no listed keyword, such as "加入监控", is neutral and gets a grey dot in ChangeCard.
    return 0
}

// 解析「；」分隔的变化串：
//   可选前缀"型号："（群组标题），每条 "名：旧 → 新"（有 →）或无标签描述（如"加入监控"）。
private fun parseChange(str: String): ChangeGroup {
    // The text before the first '：' becomes the group title only if it is at most 30 chars, has
    // no '→', and is not the label of a first "名：旧 → 新" line; otherwise the whole string is the
    // body. For example, "ABC123：库存：100 → 200；价格：1.2 → 1.0" gives the title "ABC123" and two
    // lines, and "库存：100 → 200" no title.
    var body = str; var title = ""
    // Only the full-width colon '：' is a separator here, so an ASCII ':' never creates a title or
    // a label.
    val lab = str.indexOf('：')
    if (lab >= 0) {
        val head = str.substring(0, lab)
        val first = str.substringBefore('；')
        if (head.length <= 30 && !head.contains("→") && !(first.contains("→") && first.lastIndexOf('：') == lab)) { title = head; body = str.substring(lab + 1) }
    }
    // The body is split only on the full-width '；', and empty pieces are dropped, so a trailing or
    // doubled separator adds no blank lines.
    val lines = body.split("；").filter { it.isNotEmpty() }.map { part ->
        val c = part.lastIndexOf('：')   // "名：旧 → 新" 的最后一个冒号
        // Splitting at the last colon keeps any earlier colons inside the label. Tone is judged on
        // the label alone, so "库存减少：200 → 100" becomes label "库存减少", values "200 → 100" and tone
        // -1. Parts without an arrow keep their whole text as the label and get empty values.
        if (part.contains("→") && c >= 0) ChangeLine(part.substring(0, c), part.substring(c + 1), tone(part.substring(0, c)))
        else ChangeLine(part, "", tone(part))
    }
    // An empty title tells ChangeCard to skip the group heading.
    return ChangeGroup(title, lines)
}

// 单条事件行：型号 + 变化行带语气图标 + "旧→新"；小幅波动的事件整行略淡
@Composable fun ChangeCard(e: WatchEvent, showPn: Boolean = true) {
    // alpha is applied to the whole column, so a quiet event's text, icons and dots all draw at
    // 70% opacity.
    Column(Modifier.fillMaxWidth().alpha(if (e.quiet) 0.7f else 1f).padding(horizontal = 16.dp, vertical = 12.dp),
           horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Passing showPn false omits the model text, leaving the quiet tag and date in the
            // header row.
            if (showPn) Text(e.pn, style = MaterialTheme.typography.titleSmall)
            if (e.quiet) { Spacer(Modifier.width(6.dp)); Text("小幅波动", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp) }
            // The weighted spacer pushes the date to the right edge whatever text precedes it.
            Spacer(Modifier.weight(1f))
            Text(shortDate(e.time), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // Each change string becomes its own group with a gap before it, so one event can show
        // several titled blocks.
        e.changes.map { parseChange(it) }.forEach { g ->
            Spacer(Modifier.height(6.dp))
            if (g.title.isNotEmpty()) Text(g.title, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            g.lines.forEach { c ->
                Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The neutral dot is 6dp wide with 5dp padding on each side, 16dp in all, the
                    // same width as the arrow icons, so every label starts at the same x.
                    when {
                        c.tone > 0 -> Icon(Icons.Filled.ArrowCircleUp, null, Modifier.size(16.dp), tint = Green)
                        c.tone < 0 -> Icon(Icons.Filled.ArrowCircleDown, null, Modifier.size(16.dp), tint = Red)
                        else -> Box(Modifier.padding(horizontal = 5.dp).size(6.dp).background(MaterialTheme.colorScheme.outline, CircleShape))
                    }
                    Spacer(Modifier.width(8.dp))
                    // The label takes the remaining width so the old-to-new values stay
                    // right-aligned and the label wraps first.
                    Text(c.label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    if (c.values.isNotEmpty())
                        Text(c.values, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

// ===== 变化记录 =====
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WatchEventsScreen(nav: NavStack) {
    val watches = AppState.watches
    // onlyBig uses plain remember, so the "big changes only" view resets to all changes each time
    // the screen is opened.
    var onlyBig by remember { mutableStateOf(false) }    // "仅看大变化"开关
    var showMenu by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }
    // When onlyBig is on, quiet events are dropped, and otherwise every event is kept.
    val evs = watches.events.filter { !(onlyBig && it.quiet) }
    Scaffold(
        topBar = {
            TopAppBar(title = { Text("变化记录") },
                navigationIcon = { IconButton({ nav.pop() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
                actions = {
                    Box {
                        // The overflow menu holds two actions, the quiet-event toggle and a clear
                        // action that only asks for confirmation.
                        IconButton({ showMenu = true }) { Icon(Icons.Default.MoreVert, "更多") }
                        DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                            DropdownMenuItem(text = { Text(if (onlyBig) "显示全部变化" else "仅看大变化") },
                                onClick = { showMenu = false; onlyBig = !onlyBig }, leadingIcon = { Icon(Icons.Outlined.AutoAwesome, null) })
                            DropdownMenuItem(text = { Text("清空记录") },
                                onClick = { showMenu = false; confirmClear = true },
                                leadingIcon = { Icon(Icons.Outlined.DeleteSweep, null, tint = Red) })
                        }
                    }
                })
        }
    ) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
            // Events are grouped by a day label taken from their time. Each group then adds a
            // header item and a card item.
            val groups = dayGroups(evs) { it.time }
            for ((day, items) in groups) {
                // Header and card keys differ by their "h" and "g" prefixes, and LazyColumn
                // requires unique keys, so each day label may appear only once among the groups.
                item(key = "h$day") {
                    // The opaque background keeps the header readable over the list behind it.
                    Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background)
                        .padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(day, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.width(6.dp))
                        Box(Modifier.weight(1f).height(1.dp).background(MaterialTheme.colorScheme.outlineVariant))
                    }
                }
                item(key = "g$day") {
                    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), shape = RoundedCornerShape(12.dp)) {
                        // Dividers are drawn only between events, so the last event in a day's
                        // card has none under it.
                        Column { items.forEachIndexed { i, e ->
                            ChangeCard(e)
                            if (i < items.size - 1) Divider(Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.outlineVariant)
                        } }
                    }
                }
            }
        }
    }
    // The dialog sits outside the Scaffold and is shown while confirmClear is true. onConfirm only
    // calls clearEvents, and onDismiss resets the flag.
    if (confirmClear) ConfirmDialog("清空全部变化记录？浏览器扩展中的记录将同步清空。", "清空",
        onConfirm = { watches.clearEvents() }, onDismiss = { confirmClear = false })
}

// ===== 单条监控详情 =====
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WatchDetailScreen(id: String, nav: NavStack) {
    val watches = AppState.watches
    // w is null when no watch has this id, for example after it was removed, and the body then
    // shows only the cancelled message.
    val w = watches.list.firstOrNull { it.id == id }
    // A default WatchCond fills the form when the watch is missing, so the field setup below never
    // handles null.
    val cond = w?.cond ?: WatchCond()

    // Keying remember on id reseeds the fields when the page switches to another watch. Values of
    // 0 or below appear as empty. Stock is shown through toLong, so 500.0 becomes "500" and 12.7
    // becomes "12".
    var stockBelowText by remember(id) { mutableStateOf(if (cond.stockBelow > 0) "${cond.stockBelow.toLong()}" else "") }
    var stockAboveText by remember(id) { mutableStateOf(if (cond.stockAbove > 0) "${cond.stockAbove.toLong()}" else "") }
    // Unlike the stock fields, the price keeps Double text, so 0.5 is shown as "0.5".
    var priceBelowText by remember(id) { mutableStateOf(if (cond.priceBelow > 0) "${cond.priceBelow}" else "") }
    // saved is set only by the button and is not keyed on id, so the confirmation label stays
    // until this screen leaves composition.
    var saved by remember { mutableStateOf(false) }
    // The interval menu's open flag is created here and handed to WatchDetailItemContent, so it is
    // kept across recompositions of that item.
    val intervalMenu = remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(w?.pn ?: "监控详情", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton({ nav.pop() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } }
            )
        }
    ) { pad ->
        if (w == null) Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.Center) { Text("这条监控已取消", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        else LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(bottom = 32.dp)) {
            // —— 型号卡片 ——
            item {
                Card(Modifier.fillMaxWidth().padding(12.dp), shape = RoundedCornerShape(12.dp)) {
                    Column(Modifier.padding(16.dp)) {
                        Text(w.pn, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Spacer(Modifier.height(6.dp))
                        Text(watches.subtitle(w), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // —— 检查 / 已读确认 / 站内查看 ——
            item { with(WatchDetailChipsItem(w, watches, id)) { invoke() } }
            // —— 打开来源页面 ——
            item {
                // siteURL may return null, and then no button is drawn.
                val url = siteURL(w)
                val uriHandler = LocalUriHandler.current
                if (url != null) TextButton(onClick = { uriHandler.openUri(url) }, modifier = Modifier.padding(horizontal = 8.dp)) {
                    Text("打开来源页面")
                }
            }
            // —— 当前值与基线对比 ——
            item { with(WatchDetailSectionItem(w)) { invoke() } }
            item {
                // Either snapshot may be null. CompareRow shows a dash for a missing current value
                // and skips the struck-through old value when the base is missing.
                val nSnap = w.nowSnap; val bSnap = w.baseSnap
                Column {
                    // Stock passes good true so a rise is green, and price passes false so a drop
                    // is green, matching the list rows.
                    CompareRow("库存", nSnap?.stock, bSnap?.stock, { Fmt.n(it) }, true)
                    CompareRow("单价", nSnap?.price, bSnap?.price, { Fmt.p(it) }, false)
                }
            }
            // —— 上次检查 ——
            item {
                // The time turns red only when the last failure is newer than the last successful
                // check.
                RowItem(if (w.isSup) "浏览器扩展检查" else "上次查询", trailing = {
                    Text(if (w.lastCheck > 0) agoText(w.lastCheck) else "尚未检查",
                        color = if (w.lastError > w.lastCheck) Red else MaterialTheme.colorScheme.onSurfaceVariant)
                })
            }

            // —— 自定义条件 ——
            item {
                Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant).padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Star, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(6.dp))
                    Text("自定义条件", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                }
            }
            item {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                    OutlinedTextField(stockBelowText, { stockBelowText = it }, label = { Text("库存低于") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(stockAboveText, { stockAboveText = it }, label = { Text("库存高于") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(priceBelowText, { priceBelowText = it }, label = { Text("单价低于") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(8.dp))
                    // Blank or unparsable text becomes 0.0, the same value that seeds an empty
                    // field, so clearing a field turns that condition off. For example, "abc"
                    // saves 0.0. All three limits are replaced together in a single setCond call.
                    Button(onClick = {
                        watches.setCond(id, WatchCond(
                            stockBelow = stockBelowText.toDoubleOrNull() ?: 0.0,
                            stockAbove = stockAboveText.toDoubleOrNull() ?: 0.0,
                            priceBelow = priceBelowText.toDoubleOrNull() ?: 0.0
                        ))
                        saved = true
                    }, shape = RoundedCornerShape(8.dp)) { Text(if (saved) "✓ 已保存" else "保存并生效") }
                }
            }

            // —— 监控间隔 ——
            item { WatchDetailItemContent(w, watches, intervalMenu, id) }

            // —— 这条监控的变化记录 ——
            val myEvents = watches.events.filter { it.wid == id }
            // Only events whose wid equals this page's id are listed, and the section header is
            // skipped when there are none.
            if (myEvents.isNotEmpty()) {
                item {
                    Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant).padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.Schedule, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(6.dp))
                        Text("变化记录", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                    }
                }
                // All of this watch's events go into one item rather than one item per event.
                item { EventListItem(myEvents) }
            }

            // 取消监控
            item {
                Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                    // The watch is removed before popping, so the previous page no longer lists
                    // it.
                    OutlinedButton(
                        onClick = { watches.remove(id); nav.pop() },
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Red)
                    ) { Icon(Icons.Outlined.DeleteOutline, null, Modifier.size(16.dp)); Spacer(Modifier.width(4.dp)); Text("取消这条监控") }
                }
            }
        }
    }
}

// 来源页面地址：供应商走网站搜索页（有店铺主页时搜店铺内），商品用记录的 url，其余用首个启用的平台
internal fun siteURL(w: Watch): String? {
    // For suppliers the search key is Site.enc of pn. An empty home gives the site-wide search
    // page, and otherwise the search runs on the shop's own subdomain.
    if (w.isSup) {
        val key = Site.enc(w.pn)
        return if (w.home.isEmpty()) "https://www.ic.net.cn/search/$key.html"
        else "https://${w.home}.ic.net.cn/userHomePage/search.php?key=$key"
    }
    // Item watches use their stored "url" info directly, and no other rule is tried for them.
    if (w.isItem) return w.info("url")
    // A watch's own site list overrides WatchStore.enabledSites, and only its first entry is used.
    // An empty list falls back to "szlcsc", and a source lookup that finds nothing gives a null
    // URL.
    val site = (w.sites ?: WatchStore.enabledSites).firstOrNull() ?: "szlcsc"
    return SourceLookup.source(site)?.url(w.pn)
}

// 对比行：现值加粗，有变化时前面显示灰色删除线的原值，后面显示变化幅度
@Composable
private fun CompareRow(label: String, now: Double?, base: Double?, fmt: (Double) -> String, good: Boolean) {
    RowItem(label, trailing = {
        if (now == null) {
            Text("—", color = MaterialTheme.colorScheme.outline)
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The old value is struck through only when a baseline exists and differs, so an
                // unchanged value appears once.
                if (base != null && base != now) {
                    Text(fmt(base), color = MaterialTheme.colorScheme.outline, textDecoration = TextDecoration.LineThrough,
                        style = num(MaterialTheme.typography.bodySmall))
                    Text(" → ", color = MaterialTheme.colorScheme.outline)
                }
                Text(fmt(now), fontWeight = FontWeight.SemiBold, softWrap = false, style = num(LocalTextStyle.current))
                Spacer(Modifier.width(4.dp))
                // A missing baseline is passed as 0.0, so for stock a new positive value shows as
                // newly arrived while for price it shows nothing.
                Delta(base ?: 0.0, now, good)
            }
        }
    })
}
