package com.evsadex.caigou.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evsadex.caigou.AppState
import com.evsadex.caigou.Prefs
import com.evsadex.caigou.TeamEvent
import com.evsadex.caigou.TeamInvite
import com.evsadex.caigou.TeamMember
import com.evsadex.caigou.TeamStore
import com.evsadex.caigou.core.str
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/**
 * Shows the team page: every field of the create, join, invite and member forms is remembered here
 * and handed to TeamScreenLazyContent as MutableState holders. Writes made inside that content
 * (setting confirmLeave or kick) recompose this function and open the matching ConfirmDialog below
 * the Scaffold.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TeamScreen(nav: NavStack) {
    // The shared TeamStore from AppState; the invite and event screens below read the same
    // instance.
    val team = AppState.team
    val scope = rememberCoroutineScope()

    // ---- 未加入团队：创建 / 加入 / 本机名 ----
    val teamName = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    // Seeded once from the "teamMyName" preference, falling back to "我的手机"; later edits live only
    // in this state until the content writes them elsewhere.
    val myName = remember { mutableStateOf(Prefs.str("teamMyName", "我的手机")) }
    // Int state starting at 0, passed to the content together with the form fields it goes with.
    val mode = remember { mutableIntStateOf(0) }
    val shareOld = remember { mutableStateOf(false) }
    // ---- 共用 ----
    val busy = remember { mutableStateOf(false) }
    // One error slot shared by the page content and by the leave and kick actions launched from
    // the dialogs.
    val error = remember { mutableStateOf("") }
    // While true, the leave/disband dialog below is composed.
    val confirmLeave = remember { mutableStateOf(false) }
    // ---- 邀请码（仅创建者）----
    val inviteNote = remember { mutableStateOf("") }
    val inviteMsg = remember { mutableStateOf("") }
    val newCode = remember { mutableStateOf("") }
    // A non-null member here opens the removal dialog for that member; onDismiss sets it back to
    // null.
    val kick = remember { mutableStateOf<TeamMember?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("团队", fontSize = 18.sp, color = C.navTxt, fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = { nav.pop() }) { Icon(Icons.Outlined.ArrowBack, "返回", tint = C.navTxt) } },
            )
        },
    ) { pad ->
        // team.info is state, so creating, joining or leaving recomposes the list.
        TeamScreenLazyContent(team, scope, nav, inviteNote, busy, inviteMsg, newCode, error, kick,
            confirmLeave, mode, code, teamName, myName, shareOld)(pad)
    }

    // 退出 / 解散确认
    if (confirmLeave.value) {
        // The role is read at the time the dialog is shown.
        val owner = team.info?.role == "owner"
        // Arguments are the message, the confirm button text and the confirm action; the wording
        // switches between disband and leave on the same owner flag.
        ConfirmDialog(
            if (owner) "解散团队？所有成员共享的记录都会从服务器删除（各自本机的记录保留）。"
            else "退出团队？你共享的记录会从团队里删除，手机上的记录保留。",
            if (owner) "解散" else "退出",
            // leave() checks the role itself: an owner disbands the team, a member leaves it.
            { scope.launch { leaveTeamAction(team, error) } },
            onDismiss = { confirmLeave.value = false })
    }

    // 移除成员确认
    kick.value?.let { m ->
        ConfirmDialog(
            "把“${m.name}”移出团队？他共享的记录会一起删除。",
            "移出",
            // The captured member is removed even if kick has been cleared by onDismiss in the
            // meantime.
            { scope.launch { kickMemberAction(team, m, error) } },
            onDismiss = { kick.value = null })
    }
}

/** 团队页里不随状态变化的内容 */
internal object TeamFormLabels {
    /**
     * Each label is one lambda instance, created when the object is initialised, so passing it
     * around creates no new lambda per call.
     */
    val codeLabel: @Composable () -> Unit = { Text("团队邀请码") }
    /**
     * The placeholder shows the expected input shape: four groups of four characters separated by
     * hyphens.
     */
    val codePlaceholder: @Composable () -> Unit = { Text("ABCD-EFGH-JKLM-NPQR") }
    val teamNameLabel: @Composable () -> Unit = { Text("团队名称") }
    val myNameLabel: @Composable () -> Unit = { Text("你的昵称（队友可见）") }
}

/** 未加入团队时的说明 */
@Composable
internal fun TeamScreenNoTeamHint() =
    Footnote("用同事发来的团队邀请码加入，或创建一个新团队再邀请同事，共享询价台账。")

/* ──────────────── 邀请码列表 ──────────────── */
/**
 * 列出本团队生成过的邀请码（仅创建者）：谁用了、什么时候用的；未用的可复制或撤销。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TeamInvitesScreen(nav: NavStack) {
    // Lists the team's invite codes. The list, loading, error and message states are kept as
    // MutableState holders so loadInvites and each row can write them, while the by-delegates give
    // this function plain values to read.
    val team = AppState.team
    val invitesState = remember { mutableStateOf<List<TeamInvite>>(emptyList()) }
    val invites by invitesState
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    val errState = remember { mutableStateOf("") }
    val err by errState
    val msgState = remember { mutableStateOf("") }
    val msg by msgState
    val scope = rememberCoroutineScope()

    // Both the first load and the 刷新 button go through this wrapper, so they update the same state
    // holders.
    suspend fun load() = loadInvites(team, loadingState, invitesState, errState)
    // Keyed on Unit, so it runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    Scaffold(topBar = {
        TopAppBar(title = { Text("邀请码列表", fontSize = 18.sp, color = C.navTxt, fontWeight = FontWeight.Bold) },
            navigationIcon = { IconButton({ nav.pop() }) { Icon(Icons.Outlined.ArrowBack, "返回", tint = C.navTxt) } },
            actions = { TextButton({ scope.launch { load() } }) { Text("刷新", color = C.purple2) } })
    }) { pad ->
        LazyColumn(modifier = Modifier.padding(pad).fillMaxSize()) {
            // Unlike the events screen, the spinner shows whenever loading is true, even above
            // rows that are already listed.
            if (loading) item { Box(Modifier.fillMaxWidth().padding(28.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = C.purple, strokeWidth = 2.dp, modifier = Modifier.size(24.dp)) } }
            if (err.isNotEmpty()) item { Notice(err, C.redDk, C.red, Modifier.padding(16.dp, 8.dp)) }
            if (msg.isNotEmpty()) item { Notice(msg, C.greenDk, C.green, Modifier.padding(16.dp, 8.dp)) }
            // The empty hint needs all three conditions, so it never shows while loading or beside
            // an error.
            if (!loading && invites.isEmpty() && err.isEmpty())
                item { Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                    Text("暂无邀请码", fontSize = 14.sp, color = C.gray) } }
            // Each row receives the whole list and every state holder, so whatever a row does
            // writes to the same message, error, loading and list states this screen reads.
            items(invites.size) { TeamInviteItem(invites, team, scope, msgState, errState, loadingState, invitesState)(this, it) }
        }
    }
}

/** 读取邀请码列表，结果和出错信息写回调用方的状态 */
internal suspend fun loadInvites(
    store: TeamStore, loading: MutableState<Boolean>, items: MutableState<List<TeamInvite>>, error: MutableState<String>,
) {
    // Set before the request so the spinner item appears at once.
    loading.value = true
    // On success the list is replaced and any old error cleared; on failure the previous list
    // stays and only the error text changes, with "出错了" when the exception has no message.
    try { items.value = store.invites(); error.value = "" } catch (e: Exception) { error.value = e.message ?: "出错了" }
    // Reached after both success and a caught exception, so the spinner does not stay on after a
    // failed request.
    loading.value = false
}

/* ──────────────── 团队变动记录 ──────────────── */
/**
 * 只读：团队变动记录，不提供任何操作。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TeamEventsScreen(nav: NavStack) {
    // Read-only, paged history of team changes. The first page loads on entry with reset=true; the
    // 刷新 button reloads from the start, and the load-more item appends the next page while the
    // store reports more.
    val team = AppState.team
    val eventsState = remember { mutableStateOf<List<TeamEvent>>(emptyList()) }
    val events by eventsState
    val moreState = remember { mutableStateOf(false) }
    val more by moreState
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    val errState = remember { mutableStateOf("") }
    val err by errState
    val scope = rememberCoroutineScope()

    suspend fun load(reset: Boolean) = loadMore(team, loadingState, eventsState, moreState, errState, reset)
    // The first load resets, so the list always starts from the first page.
    LaunchedEffect(Unit) { load(true) }

    // Action codes missing from this map are shown by EventHeadline as the raw code.
    val actionName = mapOf("add" to "新增", "edit" to "修改", "delete" to "删除",
        "join" to "加入团队", "leave" to "退出团队", "kick" to "被移出")

    Scaffold(topBar = {
        TopAppBar(title = { Text("团队记录", fontSize = 18.sp, color = C.navTxt, fontWeight = FontWeight.Bold) },
            navigationIcon = { IconButton({ nav.pop() }) { Icon(Icons.Outlined.ArrowBack, "返回", tint = C.navTxt) } },
            actions = { TextButton({ scope.launch { load(true) } }) { Text("刷新", color = C.purple2) } })
    }) { pad ->
        LazyColumn(modifier = Modifier.padding(pad).fillMaxSize()) {
            // The spinner shows only when nothing is listed yet; while a later page loads, the
            // rows already shown stay and no spinner is added.
            if (loading && events.isEmpty()) item { Box(Modifier.fillMaxWidth().padding(28.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = C.purple, strokeWidth = 2.dp, modifier = Modifier.size(24.dp)) } }
            // A failed load shows this message above any rows already listed, because loadMore
            // keeps them on error.
            if (err.isNotEmpty()) item { Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                Text("加载失败：$err", fontSize = 13.sp, color = C.red, textAlign = TextAlign.Center) } }
            if (!loading && events.isEmpty() && err.isEmpty()) item { Box(Modifier.fillMaxWidth().padding(40.dp),
                contentAlignment = Alignment.Center) { Text("暂无记录", fontSize = 14.sp, color = C.gray) } }
            items(events.size) { i -> with(TeamEventItem(events, actionName)) { invoke(i) } }
            // Shown only while the last successful page reported hasMore.
            if (more) item { with(LoadMoreButton(scope, team, loadingState, eventsState, moreState, errState)) { invoke() } }
        }
    }
}

/** 读取一页团队记录：reset 时从头读，否则接在已显示的最后一条之后 */
internal suspend fun loadMore(
    store: TeamStore, loading: MutableState<Boolean>, items: MutableState<List<TeamEvent>>,
    more: MutableState<Boolean>, error: MutableState<String>, reset: Boolean = false,
) {
    loading.value = true
    try {
        // The cursor is 0 on reset; otherwise it is the id of the last row shown, or 0 if none is
        // shown yet. If the last row has id 31, the request is store.events(31).
        val (rows, hasMore) = store.events(if (reset) 0 else (items.value.lastOrNull()?.id ?: 0))
        // A reset replaces the list; a next page is appended after the existing rows. On failure
        // the list and the more flag keep their old values.
        items.value = if (reset) rows else items.value + rows; more.value = hasMore; error.value = ""
    } catch (e: Exception) { error.value = e.message ?: "出错了" }
    loading.value = false
}

/**
 * For the "valid" field the value reads 是 only when its text is exactly "true"; any other field
 * shows its text, or "（空）" when that text is empty.
 */
private fun changeValueText(field: String, value: JsonElement): String =
    when {
        field == "valid" -> if (value.str() == "true") "是" else "否"
        else -> value.str().ifEmpty { "（空）" }
    }

/** 明细：动作之外再写清楚具体内容 */
internal fun detail(e: TeamEvent): String? {
    // Membership actions have no item attached, so they get no detail line.
    if (e.action in listOf("join", "leave", "kick")) return null
    val data = e.data
    // 条目：pn + 公司
    val head = listOf(data["pn"].str(), data["company"].str()).filter { it.isNotEmpty() }.joinToString(" ")
    if (e.action == "edit") {
        // 每个字段从什么改成什么
        val changes = (data["changes"] as? JsonArray)?.mapNotNull { ch ->
            val t = ch as? JsonArray
            // Only entries that are three-element arrays (field key, old value, new value) become
            // lines; others are dropped, and a missing or non-array "changes" yields none.
            if (t == null || t.size != 3) null else {
                // The raw key is used both for the display name from TeamStore.fieldName and for
                // the "valid" check in changeValueText.
                val key = t[0].str()
                "${TeamStore.fieldName(key)}：${changeValueText(key, t[1])} → ${changeValueText(key, t[2])}"
            }
        }.orEmpty()
        // With two valid changes the result is the head, a line break, then both change lines
        // joined by "；". With none, it is the head alone, which is empty when pn and company are
        // both empty.
        return head + (if (changes.isEmpty()) "" else "\n" + changes.joinToString("；"))
    }
    // 新增/删除：带上价格和数量
    var s = head
    // For add and delete, with price "12.5" and qty "100" the text becomes head + " · ¥12.5 · 100
    // 个"; each empty value is skipped on its own.
    val price = data["price"].str()
    if (price.isNotEmpty()) s += " · ¥$price"
    val qty = data["qty"].str()
    if (qty.isNotEmpty()) s += " · $qty 个"
    return s
}

/** 一条记录的标题行：动作（按动作着色）、谁、什么时候 */
@Composable
internal fun EventHeadline(e: TeamEvent, actions: Map<String, Any>, tint: Color) {
    // Uses the mapped label when there is one, otherwise the raw action code; toString is needed
    // because the map's values are typed Any.
    val title = (actions[e.action] ?: e.action).toString()
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the title all the width the right-hand text does not take.
        Text(title, fontSize = 14.sp, color = tint, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        Text("${e.byName} · ${fmtDateTime(e.at)}", fontSize = 11.sp, color = C.gray)
    }
}

/** 显示被改的条目和具体改动 */
@Composable
internal fun EventSupporting(detail: String) =
    Text(detail, fontSize = 12.sp, color = C.gray, modifier = Modifier.padding(top = 2.dp))
