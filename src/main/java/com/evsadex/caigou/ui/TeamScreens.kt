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

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TeamScreen(nav: NavStack) {
    val team = AppState.team
    val scope = rememberCoroutineScope()
    var tick by remember { mutableIntStateOf(0) }  // 回调写入后递增，驱动重组

    // ---- 未加入团队：创建 / 加入 / 本机名 ----
    var newName by remember { mutableStateOf("") }
    var joinCode by remember { mutableStateOf("") }
    // Seeded from the saved "teamMyName" pref, with a default for first use.
    var deviceName by remember { mutableStateOf(Prefs.str("teamMyName", "我的手机")) }
    var creating by remember { mutableStateOf(true) }
    // ---- 共用 ----
    var loading by remember { mutableStateOf(false) }
    var errMsg by remember { mutableStateOf("") }
    var confirmLeave by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    var joinPass by remember { mutableStateOf("") }
    var renameTo by remember { mutableStateOf("") }
    var removeTarget by remember { mutableStateOf<TeamMember?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("团队", fontSize = 18.sp, color = C.navTxt, fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = { nav.pop() }) { Icon(Icons.Outlined.ArrowBack, "返回", tint = C.navTxt) } },
            )
        },
    ) { pad ->
        // 读取 tick，创建或加入之后重组
        val info = tick.let { team.info }
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)) {

            // ---- 通知 ----
            if (errMsg.isNotEmpty()) Notice(errMsg, C.redDk, C.red)
            if (msg.isNotEmpty()) Notice(msg, C.greenDk, C.green)

            // A null info means this device is in no team, so the create/join form is shown.
            if (info == null) {
                // ═══════════════ 创建 / 加入 ═══════════════
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(C.inputBg).padding(3.dp),
                    horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                    // Each segment sets creating and clears both notices, so messages from the
                    // other mode do not linger.
                    listOf("创建团队" to true, "加入团队" to false).forEach { (label, create) ->
                        val on = creating == create
                        Box(Modifier.weight(1f).height(38.dp).clip(RoundedCornerShape(7.dp))
                            .background(if (on) C.inputBg2 else Color.Transparent)
                            .clickable { creating = create; errMsg = ""; msg = "" },
                            contentAlignment = Alignment.Center) {
                            Text(label, fontSize = 14.sp,
                                color = if (on) C.purple else C.gray,
                                fontWeight = if (on) FontWeight.Bold else FontWeight.Normal)
                        }
                    }
                }
                if (creating) {
                    Field(newName, { newName = it }, "团队名称")
                } else {
                    Field(joinCode, { joinCode = it }, "邀请码")
                    Field(joinPass, { joinPass = it }, "邀请密码（没有可不填）", secret = true)
                }
                Field(deviceName, { deviceName = it }, "本机名称（同步时显示来源）")
                PBtn(if (creating) "创建团队" else "加入团队",
                    { if (!loading && (if (creating) newName.isNotBlank() else joinCode.isNotBlank())) scope.launch {
                        loading = true; errMsg = ""; msg = ""
                        try {
                            if (creating) team.create(newName, deviceName) else team.join(joinCode, joinPass, deviceName)
                            // tick is bumped only on success, and that forces team.info to be read
                            // again so the joined view replaces this form.
                            tick++
                        }
                        catch (e: Exception) { errMsg = e.message ?: "操作失败" }
                        finally { loading = false }
                    } }, hint = null, flex = false)

            } else {
                // ═══════════════ 已加入团队 ═══════════════
                val owner = info.role == "owner"
                // ---- 团队栏 ----
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(11.dp))
                    .background(Brush.linearGradient(listOf(C.purple, C.purple2)))
                    .padding(14.dp, 12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(info.name, fontSize = 16.sp, color = Color.White, fontWeight = FontWeight.Bold)
                        Text("你是${if (owner) "创建者" else "成员"} · 邀请码 ${info.code}",
                            fontSize = 13.sp, color = Color.White.copy(alpha = 0.8f))
                    }
                    TextButton(onClick = { confirmLeave = true }) {
                        Text(if (owner) "解散" else "退出", color = Color.White, fontSize = 14.sp)
                    }
                }

                // ================ 修改邀请码 ================
                Section("修改团队邀请码（仅创建者）")
                Field(renameTo, { renameTo = it }, "新邀请码（4-10 位字母或数字）")
                PBtn(if (loading) "修改中…" else "保存邀请码",
                    { if (!loading && renameTo.length in 4..10) scope.launch {
                        loading = true; errMsg = ""; msg = ""
                        // The input is cleared only on success, so a rejected code stays in the
                        // field for editing.
                        try { team.rename(renameTo); renameTo = ""; msg = "邀请码已修改" }
                        catch (e: Exception) { errMsg = e.message ?: "修改失败" }
                        finally { loading = false }
                    } }, hint = null, flex = false)

                // ================ 成员列表 ================
                Section("成员（${team.members.size}）")
                team.members.forEach { m ->
                    Row(Modifier.fillMaxWidth().background(C.bg).padding(10.dp, 8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // The viewer's own row is found by matching the member id against this
                            // device's id.
                            Text(m.name + if (m.id == team.deviceId) " （你）" else "",
                                fontSize = 15.sp, color = C.text)
                            Text(m.device + (if (m.role == "owner") " · 创建者" else ""),
                                fontSize = 12.sp, color = C.white2 ?: C.gray)
                        }
                        // A remove button appears only when the viewer is the owner, and only on
                        // rows that are neither the viewer's own nor an owner's.
                        val removable = owner && m.id != team.deviceId && m.role != "owner"
                        if (removable) {
                            TextButton(onClick = { removeTarget = m }) { Text("移除", color = C.red, fontSize = 13.sp) }
                        }
                    }
                    HorizontalDivider(Modifier.padding(horizontal = 10.dp), color = C.ink.copy(alpha = 0.1f))
                }

                // ================ 本机名称 ================
                Section("本机名称（同步时显示来源）")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Field(deviceName, { deviceName = it }, "仓库1、仓库2")
                    PBtn("保存名称", {
                        scope.launch {
                            try {
                                // The field is overwritten with whatever saveDeviceName returns,
                                // so it shows the stored value rather than the raw input.
                                val n = TeamStore.saveDeviceName(deviceName)
                                deviceName = n; msg = "本机名称已保存，同步时会显示为「$n」"
                            } catch (e: Exception) { errMsg = e.message ?: "保存失败" }
                        }
                    }, hint = null, flex = false)
                }
            }
        }
    }

    // 退出 / 解散确认
    if (confirmLeave) {
        // The role is read at the time the dialog is shown, not from the owner value inside the
        // Scaffold.
        val owner = team.info?.role == "owner"
        ConfirmDialog(
            if (owner) "解散团队？所有成员共享的记录都会从服务器删除（各自本机的记录保留）。"
            else "退出团队？你共享的记录会从团队里删除，手机上的记录保留。",
            if (owner) "解散" else "退出",
            { scope.launch {
                // The role is checked again at confirm time to pick between dissolve and leave.
                try { if (team.info?.role == "owner") team.dissolve() else team.leave() }
                catch (e: Exception) { errMsg = e.message ?: "操作失败" }
            } },
            onDismiss = { confirmLeave = false })
    }

    // 移除成员确认
    removeTarget?.let { m ->
        ConfirmDialog(
            "把“${m.name}”移出团队？他共享的记录会一起删除。",
            "移出",
            { scope.launch {
                // The captured member is removed even if removeTarget has been cleared by
                // onDismiss in the meantime.
                try { team.removeMember(m.id) }
                catch (e: Exception) { errMsg = e.message ?: "移除失败" }
            } },
            onDismiss = { removeTarget = null })
    }
}

/* ──────────────── 待处理邀请列表 ──────────────── */
/**
 * 列出收到的团队邀请。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TeamInvitesScreen(nav: NavStack) {
    val team = AppState.team
    var invites by remember { mutableStateOf<List<TeamInvite>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    suspend fun load() {
        loading = true
        // On failure the previous invites stay listed; err is cleared only by a successful load.
        try { invites = team.invites(); err = "" } catch (e: Exception) { err = e.message ?: "出错了" }
        loading = false
    }
    // Unit keys this effect, so it runs once when the screen enters composition; later reloads
    // come from the 刷新 button.
    LaunchedEffect(Unit) { load() }

    Scaffold(topBar = {
        TopAppBar(title = { Text("收到的邀请", fontSize = 18.sp, color = C.navTxt, fontWeight = FontWeight.Bold) },
            navigationIcon = { IconButton({ nav.pop() }) { Icon(Icons.Outlined.ArrowBack, "返回", tint = C.navTxt) } },
            actions = { TextButton({ scope.launch { load() } }) { Text("刷新", color = C.purple2) } })
    }) { pad ->
        LazyColumn(modifier = Modifier.padding(pad).fillMaxSize()) {
            if (loading) item { Box(Modifier.fillMaxWidth().padding(28.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = C.purple, strokeWidth = 2.dp, modifier = Modifier.size(24.dp)) } }
            if (err.isNotEmpty()) item { Notice(err, C.redDk, C.red, Modifier.padding(16.dp, 8.dp)) }
            if (msg.isNotEmpty()) item { Notice(msg, Color(0xFFE7F7EF), C.green, Modifier.padding(16.dp, 8.dp)) }
            // The empty hint is shown only after loading has finished without error, so it never
            // appears alongside the spinner or an error.
            if (!loading && invites.isEmpty() && err.isEmpty())
                item { Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                    Text("暂无待处理的邀请", fontSize = 14.sp, color = C.gray) } }
            items(invites) { v ->
                val detail = (if (v.role == "owner") "创建者" else "成员") +
                    (if (v.inviteRequiresPass) " · 需要邀请密码" else "")
                ListItem(
                    headlineContent = { Text(v.inviterName, fontSize = 15.sp, color = C.text) },
                    supportingContent = { Text("邀请你加入「${v.name}」 · $detail", fontSize = 12.sp, color = C.gray) },
                    trailingContent = {
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            TextButton({ scope.launch {
                                // msg survives the reload because load() never touches msg.
                                try { team.rejectInvite(v.id); msg = "已拒绝「${v.inviterName}」的邀请"; load() }
                                catch (e: Exception) { err = e.message ?: "操作失败" } } }) {
                                Text("拒绝", color = C.red, fontSize = 14.sp)
                            }
                            PBtn("接受", {
                                // Loading is set before the coroutine starts, so the spinner
                                // appears on the same frame as the tap. load() inside sets and
                                // clears it again, and finally clears it in all cases.
                                loading = true; err = ""; msg = ""
                                scope.launch {
                                    try {
                                        val r = team.acceptInvite(v.id)
                                        // The wording depends on whether the server reports that a
                                        // password was used.
                                        msg = if (r.usedPass) "已接受邀请" else "已接受「${v.inviterName}」的邀请"
                                        load()
                                    } catch (e: Exception) {
                                        err = if ("密码" in (e.message ?: "")) e.message ?: "密码不对" else e.message ?: "操作失败"
                                    } finally { loading = false }
                                }
                            }, hint = null, flex = false)
                        }
                    })
                HorizontalDivider(color = C.ink.copy(alpha = 0.1f))
            }
        }
    }
}

/* ──────────────── 团队变动记录 ──────────────── */
/**
 * 只读：团队变动记录，不提供任何操作。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TeamEventsScreen(nav: NavStack) {
    val team = AppState.team
    var events by remember { mutableStateOf<List<TeamEvent>>(emptyList()) }
    var more by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    suspend fun load(reset: Boolean) {
        loading = true
        try {
            // The paging cursor is the id of the last event already shown, or 0 on reset or when
            // the list is still empty. For example, if the last row has id 31, the next page is
            // requested with 31.
            val (rows, hasMore) = team.events(if (reset) 0 else (events.lastOrNull()?.id ?: 0))
            // A reset replaces the list and a later page is appended to it. Whether the "加载更多"
            // button appears depends only on the hasMore value from the latest successful call.
            events = if (reset) rows else events + rows; more = hasMore; err = ""
        } catch (e: Exception) { err = e.message ?: "出错了" }
        loading = false
    }
    // The first load is a reset, so it starts from cursor 0.
    LaunchedEffect(Unit) { load(true) }

    val actionName = mapOf("add" to "新增", "edit" to "修改", "delete" to "删除",
        "join" to "加入团队", "leave" to "退出团队", "kick" to "被移出")

    fun v(field: String, value: JsonElement): String =
        when {
            // For "valid", any value other than the text "true" reads as 否. Other fields show （空）
            // for an empty value.
            field == "valid" -> if (value.str() == "true") "是" else "否"
            else -> value.str().ifEmpty { "（空）" }
        }

    /** 明细：动作之外再写清楚具体内容 */
    fun detail(e: TeamEvent): String? {
        // Membership events have no item data, so null suppresses the second line of the row.
        if (e.action in listOf("join", "leave", "kick")) return null
        val data = e.data
        // 条目：pn + 公司
        val head = listOf(data["pn"].str(), data["company"].str()).filter { it.isNotEmpty() }.joinToString(" ")
        if (e.action == "edit") {
            // 每个字段从什么改成什么
            val changes = (data["changes"] as? JsonArray)?.mapNotNull { ch ->
                val t = ch as? JsonArray
                // Each change must be a 3-element array of key, old value and new value. Any other
                // shape is dropped rather than shown half-filled.
                if (t == null || t.size != 3) null else {
                    val key = t[0].str()
                    "${TeamStore.fieldName(key)}：${v(key, t[1])} → ${v(key, t[2])}"
                }
            }.orEmpty()
            // If no usable change remains, only the pn/company head is returned, which can be an
            // empty string.
            return head + (if (changes.isEmpty()) "" else "\n" + changes.joinToString("；"))
        }
        // 新增/删除：带上价格和数量
        var s = head
        val price = data["price"].str()
        // Price and quantity are added only when present. For example, head "A1 Acme" with price
        // 12.5 and qty 3 gives "A1 Acme · ¥12.5 · 3 个".
        if (price.isNotEmpty()) s += " · ¥$price"
        val qty = data["qty"].str()
        if (qty.isNotEmpty()) s += " · $qty 个"
        return s
    }

    Scaffold(topBar = {
        TopAppBar(title = { Text("团队记录", fontSize = 18.sp, color = C.navTxt, fontWeight = FontWeight.Bold) },
            navigationIcon = { IconButton({ nav.pop() }) { Icon(Icons.Outlined.ArrowBack, "返回", tint = C.navTxt) } },
            actions = { TextButton({ scope.launch { load(true) } }) { Text("刷新", color = C.purple2) } })
    }) { pad ->
        LazyColumn(modifier = Modifier.padding(pad).fillMaxSize()) {
            // The spinner shows only while nothing is listed, so rows already loaded stay visible
            // during "加载更多".
            if (loading && events.isEmpty()) item { Box(Modifier.fillMaxWidth().padding(28.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = C.purple, strokeWidth = 2.dp, modifier = Modifier.size(24.dp)) } }
            if (err.isNotEmpty()) item { Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                Text("加载失败：$err", fontSize = 13.sp, color = C.red, textAlign = TextAlign.Center) } }
            if (!loading && events.isEmpty() && err.isEmpty()) item { Box(Modifier.fillMaxWidth().padding(40.dp),
                contentAlignment = Alignment.Center) { Text("暂无记录", fontSize = 14.sp, color = C.gray) } }
            items(events) { e ->
                val title = actionName[e.action] ?: e.action
                val detail = detail(e)
                Column(Modifier.fillMaxWidth().padding(16.dp, 10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(title, fontSize = 14.sp, color = C.text, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        Text("${e.actorName} · ${e.time}", fontSize = 11.sp, color = C.gray)
                    }
                    // 显示被改的条目和具体改动
                    if (detail != null) Text(detail, fontSize = 12.sp, color = C.white2 ?: C.gray,
                        modifier = Modifier.padding(top = 2.dp))
                }
                HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = C.ink.copy(alpha = 0.1f))
            }
            if (more) item { Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                // The button is disabled while loading, so the same cursor cannot be requested
                // twice at once.
                TextButton({ scope.launch { load(false) } }, enabled = !loading) {
                    Text("加载更多", color = C.purple2) } } }
        }
    }
}
