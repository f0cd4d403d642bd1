package com.evsadex.caigou.ui

import android.webkit.CookieManager
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evsadex.caigou.AccountSite
import com.evsadex.caigou.Accounts
import com.evsadex.caigou.AppState
import com.evsadex.caigou.SiteAccount
import com.evsadex.caigou.SyncStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 我的 Tab：设置首页；team / invites / teamEvents / account:<站点> / legal:<文档> 为子页 */
@Composable
fun MeTab(nav: NavStack) = NavAnimated(nav) { r ->
    when {
        r == "team" -> TeamScreen(nav)
        r == "invites" -> TeamInvitesScreen(nav)
        r == "teamEvents" -> TeamEventsScreen(nav)
        r != null && r.startsWith("account:") -> AccountScreen(r.removePrefix("account:"), nav)
        r != null && r.startsWith("legal:") -> LegalScreen(r.removePrefix("legal:"), nav)
        else -> MeScreen(nav)
    }
}

// ===== 设置首页 =====
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeScreen(nav: NavStack) {
    val sync = AppState.sync
    val cs = rememberCoroutineScope()
    val template = remember { mutableStateOf(AppState.template) }
    val busy = remember { mutableStateOf(false) }
    val pairing = remember { mutableStateOf(false) }
    val syncMsg = remember { mutableStateOf("") }
    val confirmReset = remember { mutableStateOf(false) }
    val confirmResetJoin = remember { mutableStateOf(false) }
    val confirmLogout = remember { mutableStateOf(false) }
    val cleared = remember { mutableStateOf(false) }

    Scaffold(topBar = { TopAppBar(title = { Text("我的") }) }) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(bottom = 32.dp)) {
            quoteSettingsSection(template)
            item {
                Spacer(Modifier.height(8.dp))
                Group { TeamGroupContent(AppState.team, nav) }
            }
            syncSection(sync, cs, busy, pairing, syncMsg, confirmReset, confirmResetJoin, nav, confirmLogout, cleared)
            item {
                Spacer(Modifier.height(8.dp))
                Group {
                    LegalDoc.entries.forEach { d -> RowItem(d.label, onClick = { nav.push("legal:${d.key}") }) }
                }
            }
        }
    }

    if (pairing.value) PairDialog(sync, cs, busy, syncMsg, onDismiss = { pairing.value = false })
    if (confirmReset.value) ConfirmDialog(
        "重置同步密钥？云端同步数据会被清空，并由本机重新上传；其他设备需输入新配对码。", "重置",
        onConfirm = { cs.resetSync(sync, busy, syncMsg, "已重置同步密钥 · 其他设备请使用新配对码") },
        onDismiss = { confirmReset.value = false })
    if (confirmResetJoin.value) ConfirmDialog(
        "由本机重新开启同步？云端旧的同步数据会被删除并由本机重新上传，浏览器扩展需输入新配对码。", "重置",
        onConfirm = { cs.resetSync(sync, busy, syncMsg, "已由本机开启同步 · 其他设备请使用新配对码") },
        onDismiss = { confirmResetJoin.value = false })
    if (confirmLogout.value) ConfirmDialog(
        "退出所有网站的登录？已保存的账号不会删除。", "退出",
        onConfirm = { CookieManager.getInstance().removeAllCookies(null); cleared.value = true },
        onDismiss = { confirmLogout.value = false })
}

/** 重置同步密钥：忙碌时忽略，完成后写入结果提示。 */
private fun CoroutineScope.resetSync(sync: SyncStore, busy: MutableState<Boolean>, syncMsg: MutableState<String>, ok: String) {
    if (busy.value) return
    busy.value = true; syncMsg.value = ""
    launch {
        val err = sync.resetKey()
        syncMsg.value = if (err == null) ok else "重置失败 · $err"
        busy.value = false
    }
}

/** 输入配对码加入同步。 */
@Composable
private fun PairDialog(sync: SyncStore, cs: CoroutineScope, busy: MutableState<Boolean>, syncMsg: MutableState<String>, onDismiss: () -> Unit) {
    var code by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("输入配对码") },
        text = {
            OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), singleLine = true,
                placeholder = { Text("XP-XXXX-XXXX-XXXX-XXXX-XXXX") })
        },
        confirmButton = {
            TextButton({
                onDismiss()
                if (busy.value) return@TextButton
                busy.value = true; syncMsg.value = ""
                cs.launch {
                    val err = sync.pairWith(code)
                    syncMsg.value = if (err == null) "已配对 · 正在同步" else "配对失败 · $err"
                    busy.value = false
                }
            }, enabled = code.isNotBlank()) { Text("配对") }
        },
        dismissButton = { TextButton(onDismiss) { Text("取消") } },
    )
}

// ===== 网站账号 =====
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(key: String, nav: NavStack) {
    val site = AccountSite.entries.firstOrNull { it.key == key } ?: return
    val acc = remember(site) { Accounts.load(site) }
    var user by remember { mutableStateOf(acc.user) }
    var pass by remember { mutableStateOf(acc.pass) }
    var company by remember { mutableStateOf(acc.company) }
    Scaffold(topBar = { TopAppBar(title = { Text(site.label) }, navigationIcon = { LegalBackButton(nav) }) }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState())) {
            Group {
                Column(Modifier.padding(16.dp)) {
                    Field(user, { user = it }, "账号")
                    Field(pass, { pass = it }, "密码", secret = true)
                    Field(company, { company = it }, "公司名称（选填）")
                }
            }
            Footnote(site.note)
            Group {
                RowItem("保存", titleColor = MaterialTheme.colorScheme.primary, onClick = {
                    Accounts.save(SiteAccount(user.trim(), pass, company.trim()), site)
                    AppState.accountsChanged(); nav.pop()
                })
                if (!acc.isEmpty) RowItem("删除此账号", titleColor = red, onClick = {
                    Accounts.delete(site)
                    AppState.accountsChanged(); nav.pop()
                })
            }
        }
    }
}

// ===== 法律文档 =====
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LegalScreen(key: String, nav: NavStack) {
    val doc = LegalDoc.entries.firstOrNull { it.key == key } ?: return
    Scaffold(topBar = { TopAppBar(title = { Text(doc.title) }, navigationIcon = { LegalBackButton(nav) }) }) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
            if (doc.updated.isNotEmpty()) item { Text("更新日期：${doc.updated}", color = C.gray) }
            items(doc.sections) { (h, ps) ->
                if (h.isNotEmpty()) Text(h, Modifier.padding(top = 16.dp, bottom = 4.dp), fontWeight = FontWeight.Bold)
                ps.forEach { Text(it, Modifier.padding(vertical = 4.dp)) }
            }
        }
    }
}
