/*
 * Compose screens for the quote ledger tab: a list of the user's own quote records and teammates'
 * shared ones, an editor for one own record, and a read-only view of one shared record, chosen by
 * the route string on the nav stack. The list screen owns the filter, search and tab state and
 * hands the same MutableState holders to the top-bar actions and the list, so a toggle in one
 * place re-filters the other on recomposition. Records come from AppState's record store and team
 * log. The editor works on a local draft and writes back only on save, where the price is
 * normalized and the valid flag and its timestamp are derived. Pull-to-refresh runs a sync pass
 * and then a team sync.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.evsadex.caigou.AppState
import com.evsadex.caigou.RecordStore
import com.evsadex.caigou.SyncStore
import com.evsadex.caigou.TeamStore
import com.evsadex.caigou.core.Record
import com.evsadex.caigou.core.nowMs

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/** 台账页的路由：record:<id> 编辑本人记录，mate:<id> 查看队友共享记录，其余为列表 */
@Composable
fun RecordsTab(nav: NavStack) {
    // A null route shows the list. Otherwise the id is whatever follows the prefix, so "record:42"
    // opens the editor for id "42" and "mate:42" opens the teammate view keyed "42". Any other
    // route string also falls through to the list.
    NavAnimated(nav) { route: String? ->
        when {
            route != null && route.startsWith("record:") ->
                RecordEditScreen(route.removePrefix("record:"), nav)
            route != null && route.startsWith("mate:") ->
                TeamRecordScreen(route.removePrefix("mate:"), nav)
            else -> RecordsScreen(nav)
        }
    }
}

/** 顶栏动作区：只看有效开关 / 溢出菜单 */
@Composable
private fun RowScope.RecordsScreenActions(
    menuOpen: MutableState<Boolean>,
    onlyValid: MutableState<Boolean>,
    records: RecordStore,
    confirmClear: MutableState<Boolean>,
) {
    // Flips the shared onlyValid holder. RecordsScreenList and matches read it, so the list
    // re-filters on the next recomposition. The tint shows the current state.
    IconButton(onClick = { onlyValid.value = !onlyValid.value }) {
        Icon(
            imageVector = Icons.Filled.FilterList,
            contentDescription = "只看有效",
            tint = if (onlyValid.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
        )
    }
    IconButton(onClick = { menuOpen.value = true }) {
        Icon(imageVector = Icons.Filled.MoreVert, contentDescription = "更多")
    }
    // Visibility is driven only by menuOpen. The dismiss callback and the clear item close it; the
    // filter item does not.
    DropdownMenu(
        expanded = menuOpen.value,
        onDismissRequest = { menuOpen.value = false },
    ) {
        // Same toggle as the icon button. The menu stays open after a click, and the trailing
        // check mark follows the new state.
        DropdownMenuItem(
            text = { Text("只看有效报价") },
            leadingIcon = {
                Icon(imageVector = Icons.Filled.FilterList, contentDescription = null)
            },
            trailingIcon = {
                if (onlyValid.value) {
                    Icon(imageVector = Icons.Filled.Check, contentDescription = null)
                }
            },
            onClick = { onlyValid.value = !onlyValid.value },
        )
        HorizontalDivider()
        // Disabled while the store is empty. A click only closes the menu and raises confirmClear;
        // the records are cleared later, in the dialog's onConfirm inside RecordsScreen.
        DropdownMenuItem(
            text = { Text("清空全部报价台账", color = MaterialTheme.colorScheme.error) },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Filled.DeleteForever,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.error,
                )
            },
            enabled = records.items.isNotEmpty(),
            onClick = {
                menuOpen.value = false
                confirmClear.value = true
            },
        )
    }
}

/** 下拉刷新：强制同步一轮并拉取队友共享 */
private suspend fun refreshRecords(sync: SyncStore, team: TeamStore, refreshing: MutableState<Boolean>) {
    // refreshing is cleared in finally so the spinner stops even if run or sync throws; the
    // exception still reaches the launching scope. The team sync starts only after run returns.
    refreshing.value = true
    try {
        sync.run()
        // Team sync runs only if sync.run() returned normally. If run throws, the finally still
        // clears the spinner and the team sync is skipped.
        team.sync("下拉刷新")
    } finally {
        refreshing.value = false
    }
}

/** 台账列表：搜索框 + 我的台账 / 队友共享 两个分页 */
@Composable
private fun RecordsScreenList(
    query: MutableState<String>,
    team: TeamStore,
    tabIndex: MutableIntState,
    onlyValid: MutableState<Boolean>,
    nav: NavStack,
    records: RecordStore,
) {
    // Vertical stack: search field, two-way tab switch, then the lazy list, which takes the
    // remaining height.
    Column(modifier = Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            placeholder = { Text("搜索型号、公司、QQ、品牌、批号") },
            singleLine = true,
        )
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
        ) {
            // Index 0 is the user's own ledger and 1 is the teammates' shared list. itemShape(idx,
            // 2) gives each button the shape for its position in a row of two.
            listOf("我的台账", "队友共享").forEachIndexed { idx, label ->
                SegmentedButton(
                    selected = tabIndex.intValue == idx,
                    onClick = { tabIndex.intValue = idx },
                    shape = SegmentedButtonDefaults.itemShape(idx, 2),
                    label = { Text(label) },
                )
            }
        }
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            if (tabIndex.intValue == 0) {
                // Own records keep the store's order with no sorting; the mate name argument stays
                // empty, so search covers only the record's own fields.
                val mine = records.items.filter { matches(onlyValid, query, it) }
                // 同一型号的有效报价里净价最低的那条
                val bestIds = records.items
                    .filter { it.valid && it.netPrice != null }
                    .groupBy { it.pn.uppercase(Locale.ROOT) }
                    .values
                    .filter { it.size > 1 }
                    .mapNotNull { group -> group.minByOrNull { it.netPrice!! }?.id }
                    .toSet()
                // Items are keyed by record id so rows keep their state across reorders.
                // LazyColumn rejects duplicate keys, so ids must be unique within the list.
                items(mine, key = { it.id }) { r ->
                    RecordRow(
                        r = r,
                        best = r.id in bestIds,
                        onClick = { nav.push("record:${r.id}") },
                    )
                }
            } else {
                // team.log is iterated as map entries, and the teammate's display name is added to
                // the search text so a query can match who shared the record. Rows are sorted
                // newest first by r.time.
                val shared = team.log.entries
                    .filter { matches(onlyValid, query, it.value.r, team.memberName(it.value.by)) }
                    .sortedByDescending { it.value.r.time }
                // Keyed by the log's map key, which is also the id used in the "mate:" route, so
                // this list does not depend on record ids being unique across teammates.
                items(shared, key = { it.key }) { entry ->
                    RecordRow(
                        r = entry.value.r,
                        best = false,
                        from = "来自 ${team.memberName(entry.value.by)}",
                        onClick = { nav.push("mate:${entry.key}") },
                    )
                }
            }
        }
    }
}

@Composable
fun RecordsScreen(nav: NavStack) {
    // Stores are read from AppState on every composition; this screen holds no copies of them.
    val records = AppState.records
    val team = AppState.team
    val sync = AppState.sync
    // The tab, query and valid-only filter use rememberSaveable, so they survive configuration
    // changes. The menu, dialog and spinner flags below use plain remember and reset when the
    // screen is recreated.
    val tabIndex = rememberSaveable { mutableIntStateOf(0) }
    val query = rememberSaveable { mutableStateOf("") }
    val onlyValid = rememberSaveable { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }
    val confirmClear = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The Unit key makes this run once each time the list enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { sync.runIfStale() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("报价台账") },
                actions = {
                    RecordsTopBarActions(menuOpen, onlyValid, records, query, LocalContext.current, confirmClear).apply { Content() }
                },
            )
        },
    ) { pad: PaddingValues ->
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = {
                scope.launch {
                    // Launched in the composition's scope, so leaving the screen cancels an
                    // in-flight refresh. refreshRecords resets the spinner flag in its finally
                    // block even on cancellation.
                    refreshRecords(sync, team, refreshing)
                }
            },
            modifier = Modifier
                .padding(pad)
                .fillMaxSize(),
        ) {
            // All state holders are passed as objects, not values. The list reads .value during
            // its own composition and recomposes alone when they change.
            RecordsScreenList(
                query = query,
                team = team,
                tabIndex = tabIndex,
                onlyValid = onlyValid,
                nav = nav,
                records = records,
            )
        }
    }

    // The dialog is shown while confirmClear is true. The count in the message is read at
    // composition time. On confirm, the whole store is replaced with an empty list, and the
    // dismiss callback lowers the flag.
    if (confirmClear.value) {
        ConfirmDialog(
            message = "清空全部 ${records.items.size} 条询价台账？浏览器扩展中的记录将同步删除，且无法恢复。",
            confirmLabel = "清空",
            onConfirm = { records.update(emptyList()) },
            onDismiss = { confirmClear.value = false },
        )
    }
}

/**
 * A record is rejected first if only valid records are wanted and it is not valid. The query is
 * then trimmed and uppercased; an empty query accepts everything. Otherwise every space-separated
 * token must appear as a substring of the uppercased fields joined by spaces. Tokens contain no
 * spaces, so a token cannot span two fields. Example: query " abc  ti " gives the tokens ["ABC",
 * "TI"] (the empty token from the double space is dropped) and matches pn "abc123" with brand
 * "TI". Only the ASCII space separates tokens.
 */
internal fun matches(onlyValid: MutableState<Boolean>, query: MutableState<String>, record: Record, mateName: String = ""): Boolean {
    if (onlyValid.value && !record.valid) return false
    val q = query.value.trim().uppercase(Locale.ROOT)
    if (q.isEmpty()) return true
    val hay = listOf(record.pn, record.company, record.qq, record.brand, record.batch, mateName)
        .joinToString(" ")
        .uppercase(Locale.ROOT)
    return q.split(" ").filter { it.isNotEmpty() }.all { it in hay }
}

/** 台账列表中的一条报价记录 */
@Composable
fun RecordRow(
    r: Record,
    best: Boolean,
    from: String = "",
    onClick: () -> Unit,
) {
    // One secondary colour is shared by the time, company and detail texts in the row.
    val subtle = MaterialTheme.colorScheme.onSurfaceVariant
    TapCard(onClick = onClick) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
        ) {
            // 型号 + 最低徽章 + 时间
            // 大字号时型号单独一行，徽章和时间另起一行
            if (bigFont()) {
                Text(
                    text = r.pn.ifEmpty { "（无型号）" },
                    style = MaterialTheme.typography.titleMedium,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (best) {
                        SmallTag("最低", Green, true)
                        Spacer(Modifier.width(8.dp))
                    }
                    // r.time is passed to Date as epoch milliseconds after toLong truncates any
                    // fraction. Only hour and minute are shown, so records from different days can
                    // show the same text.
                    Text(
                        text = SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(r.time.toLong())),
                        color = subtle,
                        style = num(MaterialTheme.typography.bodySmall),
                    )
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The inner row takes all width left after the time. The part number's
                    // weight(1f, fill = false) lets it shrink before the "最低" badge is squeezed,
                    // and the time stays at the right edge.
                    Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = r.pn.ifEmpty { "（无型号）" },
                            modifier = Modifier.weight(1f, fill = false),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        if (best) {
                            Spacer(Modifier.width(6.dp))
                            SmallTag("最低", Green, true)
                        }
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(r.time.toLong())),
                        color = subtle,
                        style = num(MaterialTheme.typography.bodySmall),
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            // 公司 + QQ 标签，公司最多两行
            Row(verticalAlignment = Alignment.Top) {
                // fill = false lets the company text take only the width it needs, so the QQ tag
                // sits right after it instead of being pushed to the far edge.
                Text(
                    text = r.company.ifEmpty { "公司未识别" },
                    style = MaterialTheme.typography.bodyMedium,
                    color = subtle,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (r.qq.isNotEmpty()) {
                    Spacer(Modifier.width(6.dp))
                    Box(modifier = Modifier.padding(top = 2.dp)) {
                        // Only the exact string "enterprise" counts as an enterprise QQ; any other
                        // qqType, including empty, is labelled as personal in gray.
                        SmallTag(
                            if (r.qqType == "enterprise") "企业 QQ" else "个人 QQ",
                            if (r.qqType == "enterprise") Green else Color.Gray,
                        )
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 价格行
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.weight(1f),
                ) {
                    // An empty price string shows the orange pending label. Otherwise the price is
                    // shown with a yuan sign, green when the record is valid, followed by the raw
                    // tax text.
                    if (r.price.isEmpty()) {
                        Text(
                            text = "待报价",
                            color = Orange,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    } else {
                        Text(
                            text = "¥${r.price}",
                            color = if (r.valid) Green else MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.SemiBold,
                            style = num(MaterialTheme.typography.bodyLarge),
                        )
                        Text(
                            text = r.tax,
                            style = MaterialTheme.typography.bodySmall,
                            color = subtle,
                        )
                    }
                    // Optional detail fragments: quantity prefixed with "× ", batch, and lead time
                    // unless it is empty or "现货". Example: qty "500", batch "23+", lead "现货" gives
                    // "× 500  23+". With lead "4周" the text becomes "× 500  23+  4周".
                    val parts = listOfNotNull(
                        r.qty.ifEmpty { null }?.let { "× $it" },
                        r.batch.ifEmpty { null },
                        r.lead.takeIf { it.isNotEmpty() && it != "现货" },
                    )
                    if (parts.isNotEmpty()) {
                        Text(
                            text = parts.joinToString("  "),
                            style = num(MaterialTheme.typography.bodySmall),
                            color = subtle,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                    }
                }
                // Only teammate rows pass a non-empty from label, so own rows skip this text.
                if (from.isNotEmpty()) {
                    Text(
                        text = from,
                        color = Indigo,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The verified icon follows r.valid alone, independent of whether a price is
                // present.
                if (r.valid) {
                    Icon(
                        imageVector = Icons.Filled.Verified,
                        contentDescription = "有效报价",
                        tint = Green,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
        }
    }
}

@Composable
fun RecordEditScreen(id: String, nav: NavStack) {
    // live is looked up again on every composition, so it becomes null if the record is deleted
    // elsewhere while the editor is open.
    val records = AppState.records
    // 编辑的是本地副本：字段随手改、双向同步的脏写不会打断正在输入
    val live = records.items.firstOrNull { it.id == id }
    // Keyed on id, so the draft is taken from the store once per record id. Later store updates do
    // not overwrite fields being typed, and a new id starts a fresh draft.
    val draft = remember(id) { mutableStateOf(live) }
    val goodsMenu = remember { mutableStateOf(false) }

    // Save pops without writing when there is no draft or the record has left the store. Otherwise
    // it normalizes the price, derives the valid flag, writes only on change, and always pops the
    // editor.
    fun save() {
        val cur = draft.value
        if (cur == null) {
            nav.pop()
            return
        }
        val orig = records.items.firstOrNull { it.id == id }
        if (orig == null) {
            nav.pop()
            return
        }
        // 规格化单价：全角数字和标点转半角
        val price = cur.price.trim().map {
            when (it) {
                '．', '。', '，' -> '.'
                in '０'..'９' -> ('0' + (it - '０'))
                else -> it
            }
        }.joinToString("")
        // Only the price is normalized; all other fields are saved exactly as typed.
        val updated = cur.copy(price = price)
        // 标不标有效由报价决定：填了单价就记为有效报价，清空单价自动取消有效
        val isValid = price.isNotEmpty() && updated.netPrice != null
        val saved = updated.copy(
            valid = isValid,
            validAt = when {
                // A record that is not valid gets 0. A record already valid with a positive
                // timestamp keeps that original validAt, so editing its price does not reset it;
                // otherwise the current time is used. Example: valid since T, price edited,
                // validAt stays T.
                !isValid -> 0.0
                orig.valid && orig.validAt > 0 -> orig.validAt
                else -> nowMs()
            },
        )
        // The structural comparison skips replace when nothing changed, including when only a
        // trailing space was trimmed back to the stored price.
        if (orig != saved) {
            records.replace(saved)
        }
        nav.pop()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("编辑记录") },
                navigationIcon = {
                    IconButton(onClick = { nav.pop() }) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "返回",
                        )
                    }
                },
                actions = {
                    TextButton(
                        onClick = { save() },
                        enabled = live != null,
                    ) { Text("保存") }
                },
            )
        },
    ) { pad: PaddingValues ->
        val d = draft.value
        // Shown when the record disappears from the store, even though a draft exists. The save
        // button in the top bar is disabled in the same case.
        if (live == null || d == null) {
            Box(
                modifier = Modifier.padding(pad).fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text("这条记录已删除", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Leaves only the Scaffold content lambda, so the form below is not built for a
            // missing record.
            return@Scaffold
        }
        Column(
            modifier = Modifier
                .padding(pad)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 32.dp),
        ) {
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text(text = d.pn.ifEmpty { "（没有型号）" }, style = MaterialTheme.typography.headlineSmall)
                Text(
                    text = d.company.ifEmpty { "公司未识别" },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = shortDate(d.time),
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            if (d.qq.isNotEmpty()) {
                Group {
                    InfoRow(label = "QQ", value = d.qq, copy = true)
                    InfoRowDivider()
                    InfoRow(
                        label = "类型",
                        value = if (d.qqType == "enterprise") "企业 QQ" else "个人 QQ",
                        copy = false,
                    )
                }
            }

            SectionTitle("报价")
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each keystroke copies d, the draft captured in this composition, into a new
                    // draft value; the store is untouched until save.
                    OutlinedTextField(
                        value = d.price,
                        onValueChange = { v -> draft.value = d.copy(price = v) },
                        modifier = Modifier.weight(1f),
                        label = { Text("单价") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                    )
                    Spacer(Modifier.width(10.dp))
                    // A button is selected only when d.tax equals its label exactly, so any other
                    // stored tax text leaves neither button selected until one is tapped.
                    SingleChoiceSegmentedButtonRow(modifier = Modifier.width(140.dp)) {
                        listOf("含税", "未税").forEachIndexed { idx, label ->
                            SegmentedButton(
                                selected = d.tax == label,
                                onClick = {
                                    draft.value = d.copy(tax = label)
                                },
                                shape = SegmentedButtonDefaults.itemShape(idx, 2),
                                label = { Text(label) },
                            )
                        }
                    }
                }
                OutlinedTextField(
                    value = d.qty,
                    onValueChange = { v -> draft.value = d.copy(qty = v) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("库存") },
                    placeholder = { Text("批号能区分同型号不同货时必填") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                // The anchor is an editable field, so the user can type free goods text or pick
                // one of Record.goodsOptions. Picking an option replaces the text and closes the
                // menu.
                ExposedDropdownMenuBox(
                    expanded = goodsMenu.value,
                    onExpandedChange = { goodsMenu.value = it },
                ) {
                    OutlinedTextField(
                        value = d.goods,
                        onValueChange = { v -> draft.value = d.copy(goods = v) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .menuAnchor(type = MenuAnchorType.PrimaryEditable, enabled = true),
                        label = { Text("货物属性") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = goodsMenu.value) },
                        singleLine = true,
                    )
                    ExposedDropdownMenu(
                        expanded = goodsMenu.value,
                        onDismissRequest = { goodsMenu.value = false },
                    ) {
                        Record.goodsOptions.forEach { opt ->
                            DropdownMenuItem(
                                text = { Text(opt) },
                                onClick = {
                                    draft.value = d.copy(goods = opt)
                                    goodsMenu.value = false
                                },
                            )
                        }
                    }
                }
                OutlinedTextField(
                    value = d.lead,
                    onValueChange = { v -> draft.value = d.copy(lead = v) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("交期") },
                    placeholder = { Text("如 4-6周，可不填") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = d.batch,
                    onValueChange = { v -> draft.value = d.copy(batch = v) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("批号 / D/C") },
                    placeholder = { Text("批号 / 备注，没有可不填") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = d.brand,
                    onValueChange = { v -> draft.value = d.copy(brand = v) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("品牌") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = d.note,
                    onValueChange = { v -> draft.value = d.copy(note = v) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("备注") },
                    singleLine = false,
                    maxLines = 5,
                    minLines = 2,
                )
            }

            Spacer(Modifier.height(20.dp))
            // Runs the same save() as the top-bar action.
            Button(
                onClick = { save() },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .height(48.dp),
            ) { Text("保存") }

            Footnote(
                "填了单价，保存后就记为有效报价。",
            )

            // The snapshot is taken before delete so the record can be restored. Delete happens
            // immediately with no confirmation, and the editor pops before the undo offer is
            // registered.
            TextButton(
                onClick = {
                    val snapshot = records.items.firstOrNull { it.id == id }
                    records.delete(listOf(id))
                    nav.pop()
                    if (snapshot != null) {
                        AppState.undoable("已删除 · ${snapshot.pn.ifEmpty { "记录" }}") {
                            // Undo appends the snapshot to the current items and re-sorts the
                            // whole list by time, newest first, so the restored record lands at
                            // its time position.
                            records.update((records.items + snapshot).sortedByDescending { it.time })
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .heightIn(min = 48.dp),
            ) { Text("删除这条记录", color = MaterialTheme.colorScheme.error) }
        }
    }
}

/** 队友共享的一条报价详情（只读） */
@Composable
fun TeamRecordScreen(id: String, nav: NavStack) {
    val store = AppState.team
    // The entry is looked up by the map key from the "mate:" route. It is null once the teammate
    // removes or unshares it, and then the title falls back to a generic label.
    val m = store.log[id]
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(m?.r?.pn ?: "队友报价") },
                navigationIcon = TeamRecordNavIcon(nav),
            )
        },
    ) { pad: PaddingValues ->
        if (m == null) {
            Box(
                modifier = Modifier.padding(pad).fillMaxSize().padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("这条记录已经被对方删除或撤回共享。", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            return@Scaffold
        }
        val r = m.r
        Column(
            modifier = Modifier
                .padding(pad)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            // The section header names the teammate from the entry's by field.
            SectionTitle("来自 ${store.memberName(m.by)}")
            // Each helper is called with the record and its result is applied to the Group's
            // receiver, which places those rows inside the group.
            Group { TeamRecordPrimaryRows(r)(this) }
            SectionTitle("报价")
            Group { TeamRecordDetailRows(r)(this) }
        }
    }
}
