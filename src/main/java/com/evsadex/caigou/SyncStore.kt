package com.evsadex.caigou

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.evsadex.caigou.core.Js
import com.evsadex.caigou.core.Record
import com.evsadex.caigou.core.SyncEngine
import com.evsadex.caigou.core.Watch
import com.evsadex.caigou.core.WatchEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import java.util.UUID

/** [SyncEngine.Data] 的本机接线：app 的 records/watches 当数据源，密钥进加密存储（SecureStore）。
 *  无授权码就不跑同步。 */
class SyncStore : SyncEngine.Data {
    private object keys : SyncEngine.KeyStore {
        /**
         * The key is stored as JSON text under "syncKey2" and parsed back on load; a missing entry
         * yields null from Js.obj, leaving the result to SyncKey.from.
         */
        override fun load() = SyncEngine.SyncKey.from(SecureStore.get("syncKey2")?.let { Js.obj(it) })
        override fun save(k: SyncEngine.SyncKey?) { SecureStore.put("syncKey2", k?.toJson()?.toString()) }
    }
    // 稳定设备标识：首次随机生成存进 Prefs（跨重启不变）。
    private val dev = Prefs.str("syncDev", "").ifEmpty {
        ("android-" + UUID.randomUUID().toString().lowercase()).also { Prefs.set("syncDev", it) }
    }
    /**
     * A new engine is built on every call, bound to this data source, the key store and the device
     * id; the lambda passed in launches a license check in AppState.scope whenever the engine
     * invokes it.
     */
    private fun engine() = SyncEngine(this, keys, dev) { AppState.scope.launch { AppState.license.check() } }

    var syncing by mutableStateOf(false); private set
    var lastSync by mutableStateOf(0.0); private set
    var lastError by mutableStateOf(""); private set
    var status by mutableStateOf(""); private set
    /**
     * Read once from the key store here and re-read after every saveState, so it follows pairing
     * and key changes.
     */
    var pair by mutableStateOf(keys.load()?.pair ?: ""); private set

    private var state: SyncEngine.State = SyncEngine.State.from(Files.read("sync_state.json") as? JsonObject)
    /**
     * Mirrors the persisted state into the observable fields so the UI shows the last result
     * before any round runs.
     */
    init { lastSync = state.lastSync; lastError = state.lastError; status = state.status }

    private suspend fun saveState() {
        // The observable fields are updated before the file write, so the UI sees new values even
        // while the write is pending.
        lastSync = state.lastSync; lastError = state.lastError; status = state.status
        pair = keys.load()?.pair ?: ""
        withContext(Dispatchers.IO) { Files.write("sync_state.json", state.toJson()) }
    }

    /** 用透传码加入同步对；成功后立即同步一轮。 */
    suspend fun pairWith(code: String): String? {
        val li = LicenseInfo.load() ?: return "尚未授权激活"
        val err = engine().pair(li.token, code, state)
        // State is saved even when err is non-null, so a failure's status and error are persisted
        // too.
        saveState()
        if (err == null) run()
        return err
    }

    /** 换同步对。 */
    suspend fun changePair(): String? {
        val li = LicenseInfo.load() ?: return "尚未授权激活"
        val err = engine().changePair(li.token)
        saveState()
        return err
    }

    /** 重置同步密钥；成功后立即同步一轮。 */
    suspend fun resetKey(): String? {
        val li = LicenseInfo.load() ?: return "尚未授权激活"
        val err = engine().resetKey(li.token, state)
        saveState()
        if (err == null) run()
        return err
    }

    /**
     * Any kind other than "rec" or "watch" is treated as watch events.
     */
    override fun local(kind: String): Map<String, JsonObject> = when (kind) {
        "rec" -> AppState.records.items.associate { it.id to it.toJson() }
        "watch" -> AppState.watches.list.associate { it.id to it.toJson() }
        else -> AppState.watches.events.associate { it.id to it.toJson() }
    }

    override fun apply(kind: String, got: List<Pair<String, JsonObject?>>, skip: Set<String>): List<Pair<String, JsonObject?>> {
        val applied = ArrayList<Pair<String, JsonObject?>>()
        when (kind) {
            "rec" -> {
                val list = AppState.records.items.toMutableList()
                // Maps id to list position so incoming records replace in place; newly appended
                // ids are added too, so a repeat id later in the same batch overwrites the earlier
                // one.
                val index = list.withIndex().associate { it.value.id to it.index }.toMutableMap()
                val removed = HashSet<String>()
                for ((id, v) in got) {
                    if (id in skip) continue
                    // A null value is a deletion: it is reported as applied even if the id was
                    // never present locally.
                    if (v == null) { if (index[id] != null) removed += id; applied += id to null; continue }
                    // The id is forced to the map key, whatever id the payload carries.
                    val r = Record.from(v, id).copy(id = id)
                    val i = index[id]
                    if (i != null) list[i] = r else { list += r; index[id] = list.lastIndex }
                    applied += id to r.toJson()
                }
                // Deletions are filtered out only here, after all updates; the list is re-sorted
                // newest first and stored only when something was applied.
                if (applied.isNotEmpty()) AppState.records.update(list.filterNot { it.id in removed }.sortedByDescending { it.time })
            }
            "watch" -> {
                val list = AppState.watches.list.toMutableList()
                for ((id, v) in got) {
                    if (id in skip) continue
                    val idx = list.indexOfFirst { it.id == id }
                    if (v == null) { if (idx >= 0) list.removeAt(idx); applied += id to null; continue }
                    val pw = Watch.from(v)
                    // Unparseable payloads or ones whose id differs from the key are skipped and
                    // not reported.
                    if (pw == null || pw.id != id) continue
                    if (idx >= 0) {
                        var w = list[idx]
                        // Settings win by the later of edit time, falling back to added time when
                        // editAt is 0; e.g. remote editAt 0 with addedAt 50 beats local editAt 40.
                        if ((if (pw.editAt > 0) pw.editAt else pw.addedAt) > (if (w.editAt > 0) w.editAt else w.addedAt)) w = w.copy(
                            sites = pw.sites, brand = pw.brand, qty = pw.qty, cond = pw.cond,
                            minutes = pw.minutes, times = pw.times, editAt = pw.editAt)
                        // Check results and acknowledgement merge independently of settings, each
                        // by its own timestamp, so one watch can take settings from one side and
                        // results from the other.
                        if (pw.lastCheck > w.lastCheck) w = w.copy(info = pw.info.ifEmpty { w.info },
                            first = pw.first, last = pw.last, prev = pw.prev,
                            prevCheck = pw.prevCheck, lastCheck = pw.lastCheck, lastChange = pw.lastChange, lastError = pw.lastError)
                        if (pw.ackAt > w.ackAt) w = w.copy(ack = pw.ack, ackAt = pw.ackAt)
                        list[idx] = w
                        applied += id to w.toJson()
                    } else if (list.size < WatchStore.MAX) { list += pw; applied += id to pw.toJson() }
                }
                if (applied.isNotEmpty()) AppState.watches.setAll(list)
            }
            else -> {
                val list = AppState.watches.events.toMutableList()
                val seen = list.map { it.id }.toMutableSet()
                for ((id, v) in got) {
                    if (id in skip) continue
                    if (v == null) { list.removeAll { it.id == id }; applied += id to null; continue }
                    val e = WatchEvent.from(v)
                    // Events with no changes or a non-positive time are ignored.
                    if (e.changes.isEmpty() || e.time <= 0) continue
                    // An existing id is kept as is but still reported as applied.
                    if (seen.add(e.id)) list += e
                    applied += id to e.toJson()
                }
                // Only the 200 newest events by time are kept.
                if (applied.isNotEmpty()) AppState.watches.setAll(e = list.sortedByDescending { it.time }.take(200))
            }
        }
        return applied
    }

    /** 上次完成一轮同步的时刻（runIfStale 去抖用）。默认 0 → 首次照常调用。 */
    private var lastRunAt = 0L
    /** 跑一轮同步（串行防并发）。两种调用：① 本地改动后 soon 防抖 3s 触发；
     *  ② 前台兜底间隔（120s，拉回其他设备的更新）。均要授权码有效。 */
    suspend fun run() {
        if (syncing) return
        val li = LicenseInfo.load() ?: return
        if (li.code.isEmpty() || li.token.isEmpty()) return
        syncing = true
        // The finally clears syncing even if the engine throws; state and lastRunAt change only on
        // success.
        try { state = engine().run(li.code, li.token, state); lastRunAt = System.currentTimeMillis(); saveState() } finally { syncing = false }
    }

    /** 尾沿防抖：连续改动合并为「末次改动后 3 秒」一轮。 */
    private var soonJob: Job? = null
    private val SOON_MS = 3000L
    /** 本地改动后请求在防抖后同步一轮（新改动重置计时；同步中则不安排）。 */
    fun soon() {
        if (syncing) return
        // Cancelling the pending job restarts the 3-second wait, so only the last of a burst of
        // calls runs.
        soonJob?.cancel()
        soonJob = AppState.scope.launch { delay(SOON_MS); run() }
    }

    /** 前台兜底：每约 120s 一轮，兜回其他设备的更新。 */
    fun runIfStale() { timer ?: run { timer = AppState.scope.launch { while (true) { delay(120_000); if (AppState.foreground) run() } } }
        // 距上次完成不足 15s 跳过。
        if (System.currentTimeMillis() - lastRunAt <= 15_000L) return
        // With lastRunAt still 0 the check always passes, so the first call runs immediately;
        // later calls within 15 seconds of a completed round return early.
        AppState.scope.launch { run() } }
    /**
     * Set once by runIfStale; the loop runs every 120 seconds and syncs only while
     * AppState.foreground is true.
     */
    private var timer: Job? = null
}
