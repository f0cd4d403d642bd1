package com.evsadex.caigou

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.evsadex.caigou.web.SourcesStore
import com.evsadex.caigou.web.WebController
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** App-wide state: settings, the clipboard/alive engine, navigation, toasts. */
object AppState {
    val scope = MainScope()

    // ---- settings ----
    var qqCopy by mutableStateOf(true); private set
    var copyTemplate by mutableStateOf(true); private set
    var template by mutableStateOf(DEFAULT_TEMPLATE); private set
    var autoFill by mutableStateOf(true); private set
    var sourcesOff by mutableStateOf(listOf<String>()) ; private set

    // ---- ui state ----
    var tab by mutableStateOf("ic")
    var sheet by mutableStateOf<SheetItem?>(null)
    var snack by mutableStateOf<String?>(null)
    // Set when a snack carries an Undo action.
    var snackUndo: (() -> Unit)? = null
    var accountsVersion by mutableIntStateOf(0); private set
    var requestNotify: (() -> Unit)? = null

    lateinit var records: RecordStore
    lateinit var license: LicenseStore
    lateinit var watches: WatchStore
    lateinit var team: TeamStore
    lateinit var sync: SyncStore
    lateinit var sources: SourcesStore
    // The shared web engine, created on the first initWeb call.
    lateinit var ic: WebController
        private set
    fun initWeb(ctx: Context) {
        // Holds the application context so the engine can outlive any activity. Later calls are
        // no-ops.
        if (!::ic.isInitialized) ic = WebController(ctx.applicationContext)
    }

    /**
     * Must run before any store is read. The stores are built before the change hooks are set,
     * because each hook refers to other stores.
     */
    fun init() {
        qqCopy = Prefs.bool("qqCopy", true)
        copyTemplate = Prefs.bool("copyTemplate", true)
        template = Prefs.str("template", DEFAULT_TEMPLATE)
        autoFill = Prefs.bool("autoFill", true)
        sourcesOff = Prefs.list("sourcesOff")
        records = RecordStore()
        license = LicenseStore()
        watches = WatchStore()
        team = TeamStore()
        sync = SyncStore()
        sources = SourcesStore()
        // Wire store change-hooks: a records change marks the team queue,
        // arms the sync and the config push; a watches change arms the sync.
        records.onChange = { affected ->
            team.markDirty(affected)
            sync.soon(); scheduleConfigPush()
        }
        watches.onChange = { sync.soon() }
    }

    fun changeCopyTemplate(v: Boolean) { copyTemplate = v; Prefs.set("copyTemplate", v) }
    fun changeTemplate(v: String) { template = v; Prefs.set("template", v) }
    fun changeAutoFill(v: Boolean) { autoFill = v; Prefs.set("autoFill", v) }
    /**
     * Pushes at once, without the debounce.
     */
    fun accountsChanged() { accountsVersion++; pushConfig() }
    fun sourceOn(site: String) = site !in sourcesOff
    fun setSource(site: String, on: Boolean) {
        // Switching off adds the site only if it is absent, so the list never holds duplicates;
        // switching on removes it.
        sourcesOff = if (on) sourcesOff - site else if (site in sourcesOff) sourcesOff else sourcesOff + site
        Prefs.set("sourcesOff", sourcesOff)
        if (on) sources.retry(site) // re-enabling lifts the disabled state
    }

    private var pushJob: Job? = null
    fun scheduleConfigPush() {
        pushJob?.cancel()
        // Debounce: each call cancels the pending push, so the push runs 1 s after the last call.
        // Three record changes 300 ms apart give one push, about 1.6 s after the first.
        pushJob = scope.launch { delay(1000); pushConfig() }
    }
    /** Push synced settings/accounts/history to the live engine page. */
    fun pushConfig() { if (::ic.isInitialized) ic.applyConfig() }
    fun configJSON(): String = buildJsonObject {
        put("settings", buildJsonObject { put("qqCopy", qqCopy) })
        put("prefixes", JsonArray(QQPrefix.enterprise.map { JsonPrimitive(it) }))
        put("accounts", JsonObject(Accounts.saved().mapValues { JsonPrimitive(it.value) }))
        put("history", records.historyForPage())
        put("watching", JsonArray(watches.watchingKeys.map { JsonPrimitive(it) }))
    }.toString()

    // ---- copy ----
    fun fillTemplate(pn: String) = template.replace("{型号}", pn).replace("{数量}", "")
    fun copy(text: String) {
        XbzApp.ctx.getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("芯标注", text))
    }

    /** Offer to undo a just-removed item (snack with an Undo button). */
    fun undoable(text: String, undo: () -> Unit) { snackUndo = undo; snack = text }

    // ---- QQ contact: log + copy + alive ----
    /** True while the app is in the foreground (drives the periodic poll). */
    var foreground = false
    private var pushTimer: Job? = null

    /** Called when the app becomes active: checks the license, tops up sync,
     *  team and watches, fetches the inbox, and arms the 2-minute poll. */
    fun becameActive() {
        foreground = true
        license.checkIfDue()
        // With an inactive license, sync, team, watches, the inbox and the poll timer are all
        // skipped, so the poll is not armed until a later call finds the license active.
        if (!license.active) return
        sync.runIfStale()
        team.syncIfStale()
        watches.checkIfDue()
        scope.launch { PushInbox.fetch() }
        // Armed once and never cancelled. The loop keeps running in the background but only does
        // work while foreground is true, every 120_000 ms (2 minutes).
        if (pushTimer == null) pushTimer = scope.launch {
            while (true) {
                delay(120_000)
                if (foreground) { license.checkIfDue(); PushInbox.fetch() }
            }
        }
    }

    /** enterprise -> template copy; personal -> number copy. */
    fun handleQQ(qq: String, type: String, company: String, pn: String, batch: String, brand: String, web: WebController?) {
        // Logged before anything is copied, so the contact is recorded even when QQ cannot be
        // opened.
        records.log(company, qq, type, pn, batch, brand, "ic")
        val enterprise = type == "enterprise"
        val what: String
        // The template applies only to enterprise contacts, and only when it is
        // on and non-blank; otherwise the plain number is copied.
        if (enterprise && copyTemplate && template.isNotBlank()) {
            copy(fillTemplate(pn))
            what = "询价话术"
        } else {
            copy(qq)
            what = "QQ 号 $qq"
        }
        openQQ(qq, enterprise,
            if (enterprise) "企业 QQ · 已复制$what，正在打开会话，粘贴后发送" else "个人 QQ · 已复制$what，正在打开资料卡，请先添加好友",
            web)
    }

    fun openQQ(qq: String, enterprise: Boolean, tip: String? = null, web: WebController? = null) {
        val ctx = XbzApp.ctx
        // Open only if a handler exists; the tip is shown first and the
        // activity is started after a 600ms delay.
        val intent = Intent(Intent.ACTION_VIEW, QQLink.appURL(qq, enterprise))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (intent.resolveActivity(ctx.packageManager) != null) {
            // A tip goes to the web page's toast when a controller is given, otherwise to the app
            // snack.
            tip?.let { if (web != null) web.toast(it) else snack = it }
            scope.launch {
                delay(600)
                // The activity can still fail to start after it resolved, so a failure is shown as
                // a snack.
                try { ctx.startActivity(intent) }
                catch (e: Exception) { snack = "无法打开 QQ · 请确认已安装 QQ" }
            }
        } else {
            // No handler: copy the number only.
            copy(qq)
            val m = "未检测到 QQ · 已复制 QQ 号 $qq，请先安装 QQ"
            if (web != null) web.toast(m) else snack = m
        }
    }

    /** Ask the caller to show the notification permission request. */
    fun askNotify() { requestNotify?.invoke() }

    const val DEFAULT_TEMPLATE = "您好，请问 {型号} 有现货吗？麻烦报个价，谢谢！"
}
