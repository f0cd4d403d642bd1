/*
 * Keeps the persisted list of stock and price watches and a capped event log as Compose state, and
 * runs the checks that update them. Every change goes through setAll, which rewrites
 * watches2.json, schedules a config push and fires onChange. There are three kinds of watch: a
 * part number checked on every enabled site, a single offer on one site ("item"), and supplier
 * entries ("sup"), which are never fetched here. A check run is sequential: check sets running,
 * step handles one id and continues from the fetch callback, and apply compares the new snapshot
 * with the last one to record events and send notifications.
 */
package com.evsadex.caigou

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.evsadex.caigou.core.Compare
import com.evsadex.caigou.core.Fmt
import com.evsadex.caigou.core.JB
import com.evsadex.caigou.core.Snap
import com.evsadex.caigou.core.Watch
import com.evsadex.caigou.core.WatchAlgo
import com.evsadex.caigou.core.WatchCond
import com.evsadex.caigou.core.WatchEvent
import com.evsadex.caigou.core.a
import com.evsadex.caigou.core.nowMs
import com.evsadex.caigou.core.s
import com.evsadex.caigou.web.SourceLookup
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** 库存监控。一个型号 = 一条 */
class WatchStore {
    companion object {
        const val CHANNEL = "watch"
        const val MAX = 200                      // 监控上限
        val allSites = listOf("szlcsc", "ickey", "bomman", "digikey", "mouser")
        /**
         * Recomputed on every access, so toggling a source in AppState takes effect on the next
         * add or check.
         */
        val enabledSites: List<String> get() = allSites.filter { AppState.sourceOn(it) }
        val intervals = listOf(60, 120, 240, 720, 1440)
        /**
         * Trimming and uppercasing make " abc " and "ABC" the same id "pn|ABC", which is how
         * duplicates are detected.
         */
        fun pnId(pn: String) = "pn|${pn.trim().uppercase()}"
        // 键含型号：同一供应商的不同型号各占一条
        fun supId(company: String, pn: String) = "sup|ic|${WatchAlgo.nrm(company)}|${pn.trim().uppercase()}"
    }

    /**
     * Only setAll (and init) assign this, so every change to the list is also persisted.
     */
    var list: List<Watch> by mutableStateOf(emptyList()); private set
    var events: List<WatchEvent> by mutableStateOf(emptyList()); private set
    var running: Running? by mutableStateOf(null); private set
    /**
     * done is the index of the watch being checked, total is the number of queued ids, and pn is
     * that watch's part number.
     */
    data class Running(val done: Int, val total: Int, val pn: String)

    var minutes: Int by mutableIntStateOf(Prefs.int("watchMinutes", 120)); private set
    init {
        // A stored interval that is not one of the offered choices falls back to 120 without
        // rewriting Prefs.
        if (minutes !in intervals) minutes = 120
        val j = Files.read("watches2.json") as? JsonObject
        // A missing or unreadable file gives empty lists, and array entries that are not objects
        // are dropped.
        list = j?.a("list")?.mapNotNull { (it as? JsonObject)?.let(Watch::from) } ?: emptyList()
        events = j?.a("events")?.mapNotNull { (it as? JsonObject)?.let(WatchEvent::from) } ?: emptyList()
    }
    fun changeMinutes(m: Int) { minutes = m; Prefs.set("watchMinutes", m) }

    var onChange: (() -> Unit)? = null
    /**
     * The defaults let callers replace only one half, as clearEvents does with the events.
     */
    fun setAll(l: List<Watch> = list, e: List<WatchEvent> = events) {
        list = l; events = e
        Files.write("watches2.json", JB().apply {
            put("list", JsonArray(l.map { it.toJson() }))
            put("events", JsonArray(e.map { it.toJson() }))
        }.build())
        AppState.scheduleConfigPush()
        onChange?.invoke()
    }
    private fun mod(id: String, f: (Watch) -> Watch) {
        // An unknown id writes nothing, so callbacks that finish after a removal cannot bring a
        // watch back.
        if (list.any { it.id == id }) setAll(list.map { if (it.id == id) f(it) else it })
    }

    // MARK: - 查询
    fun watching(pn: String) = list.any { it.id == pnId(pn) }
    fun watchingId(id: String) = list.any { it.id == id }
    val watchingKeys: List<String> get() = list.map { it.id }
    val changedCount get() = list.count { it.changed }
    fun subtitle(w: Watch): String = when {
        w.isSup -> "IC 交易网 · ${w.company}"
        w.isItem -> listOfNotNull(SourceLookup.name(w.site), w.info("code") ?: w.info("channel"), w.info("brand")).joinToString(" · ")
        else -> (w.sites ?: enabledSites).joinToString("、") { SourceLookup.name(it) }
    }

    // MARK: - 添加
    fun add(rawPn: String, brand: String = "", qty: Int = 0, done: (String) -> Unit) {
        val pn = rawPn.trim()
        // Checks run in order: empty, duplicate, limit, then no enabled sites. Each failure
        // reports through done and adds nothing.
        if (pn.isEmpty()) return done("型号为空")
        val id = pnId(pn)
        if (list.any { it.id == id }) return done("$pn 已在监控中")
        if (list.size >= MAX) return done("已达监控上限（$MAX 条）")
        val sites = enabledSites
        if (sites.isEmpty()) return done("未开启任何商城 · 请在“比价”中开启")
        AppState.askNotify()
        // lastCheck is set to now, so due() skips the new watch until a full interval has passed.
        setAll(list + Watch(id, pn = pn, sites = sites, brand = brand, qty = qty, from = "app", lastCheck = nowMs(), editAt = nowMs()))
        // done reports success only if the watch still exists when the snapshot arrives. If it was
        // removed while waiting, done is never called.
        snapshot(pn, sites, brand, qty) { snap ->
            if (list.any { it.id == id }) { mod(id) { it.copy(first = snap, last = snap) }; done("已加入监控：$pn") }
        }
    }

    /** 锁定该具体报价，尽快查当前库存作初值 */
    fun addItem(site: String, pn: String, ident: Map<String, String>, done: (String) -> Unit) {
        // 无唯一键则无法监控该报价
        val key = ident["key"]
        if (key.isNullOrEmpty() || site !in allSites) return done("未读取到该报价信息")
        val id = "item|$site|$key"
        // 同站同订购码视为重复，按订购码再挡一次
        val code = WatchAlgo.nrm(ident["code"] ?: "")
        // Also rejects an offer whose normalized order code matches an existing item on the same
        // site, even when the key differs.
        if (list.any { w -> w.id == id || (w.isItem && w.site == site && code.isNotEmpty() && WatchAlgo.nrm(w.ident.s("code")) == code) }) return done("该报价已在监控中")
        if (list.size >= MAX) return done("已达监控上限（$MAX 条）")
        AppState.askNotify()
        // Uses the page's values as the first snapshot. A missing or non-numeric stock or price
        // becomes 0.0.
        val snap = Snap(stock = ident["stock"]?.toDoubleOrNull() ?: 0.0, price = ident["price"]?.toDoubleOrNull() ?: 0.0, url = ident["url"] ?: "")
        val w = Watch(id, kind = "item", pn = pn, site = site,
            ident = JsonObject(ident.mapValues { JsonPrimitive(it.value) }),
            info = JsonObject(ident.filterKeys { it in listOf("model", "brand", "pkg", "code", "channel", "url", "batch", "img") }
                .mapValues { JsonPrimitive(it.value) } +
                (ident["coopCode"]?.let { mapOf("code" to JsonPrimitive(it)) } ?: emptyMap())),
            first = mapOf("one" to snap), last = mapOf("one" to snap),
            from = "app", lastCheck = nowMs(), editAt = nowMs())
        setAll(list + w)
        // 20 * 60_000L is 1,200,000 ms (20 minutes).
        SourceLookup.fetch(site, pn, 20 * 60_000L) { r ->
            if (!list.any { it.id == id }) return@fetch   // 等待期间已删除：不再写回
            // Matches the captured ident against main results and others together. A failed fetch
            // keeps the page snapshot.
            val item = if (r.ok) WatchAlgo.pickItem(r.items + r.others, ident) else null
            if (item != null) {
                val cur = WatchAlgo.snapItem(item)
                mod(id) { it.copy(first = mapOf("one" to cur), last = mapOf("one" to cur)) }
                done("已加入监控 · 当前库存 " + Fmt.n(cur.stock))
            } else done("已加入监控 · 本次未查到，暂用页面数据")
        }
    }

    /// 供应商在售即监控：已在监控中则取消，否则加入（由浏览器扩展定时检查）。
    fun addSupplier(rawPn: String, company: String, home: String): String {
        val pn = rawPn.trim()
        val id = supId(company, pn)
        // Toggles: a second call with the same company and part number removes the watch.
        if (list.any { it.id == id }) {
            setAll(list.filter { it.id != id })
            return "已取消监控 · $company"
        }
        if (list.size >= MAX) return "已达监控上限（$MAX 条）"
        AppState.askNotify()   // 征询通知权限
        setAll(list + Watch(id, kind = "supplier", pn = pn, site = "ic", company = company, home = home, from = "app", editAt = nowMs()))
        return "已监控 $company 的 $pn 库存（由浏览器扩展定时检查，结果自动同步）"
    }

    fun remove(id: String) = setAll(list.filter { it.id != id })

    /**
     * A condition with nothing set is stored as null, which apply treats as "no condition".
     */
    fun setCond(id: String, c: WatchCond?) = mod(id) { it.copy(cond = c?.takeIf(WatchCond::isSet), editAt = nowMs()) }

    /**
     * A per-watch interval overrides the global one, and the scheduled times are cleared.
     */
    fun setWatchMinutes(id: String, m: Int) = mod(id) { it.copy(minutes = m, times = emptyList(), editAt = nowMs()) }

    /** 确认变化：把当前快照记为已确认 */
    fun ack(ids: List<String>) {
        val set = ids.toSet()
        // Watches with no snapshot yet are left unacknowledged.
        setAll(list.map { if (it.id in set && it.last.isNotEmpty()) it.copy(ack = it.last, ackAt = nowMs()) else it })
    }

    fun clearEvents() = setAll(e = emptyList())

    // MARK: - 校验（每型号各自有到期时刻）
    private fun interval(w: Watch) = (if (w.minutes > 0) w.minutes else minutes) * 60_000.0
    private fun due(w: Watch) = !w.isSup && nowMs() - w.lastCheck > interval(w)

    /** 只查到期的；供应商不进队列 */
    fun checkIfDue() {
        if (running != null) return
        check(list.filter(::due).map(Watch::id))
    }
    fun checkAll() = check(list.filter { !it.isSup }.map(Watch::id))

    fun check(ids: List<String>) {
        // While a run is in progress, new requests are dropped rather than queued.
        if (running != null || ids.isEmpty()) return
        running = Running(0, ids.size, "")
        step(ids, 0)
    }

    private fun step(ids: List<String>, n: Int) {
        if (n >= ids.size) {
            running = null
            Prefs.set("watchLastRun", nowMs().toLong())   // 上次运行时间
            return
        }
        // Ids removed during the run are skipped.
        val w = list.firstOrNull { it.id == ids[n] } ?: return step(ids, n + 1)
        if (w.isSup) return step(ids, n + 1)   // 供应商由扩展定时检查，跳过
        running = Running(n, ids.size, w.pn)
        // On failure only lastError changes, so lastCheck stays old and the watch is due again at
        // the next checkIfDue.
        if (w.isItem) SourceLookup.fetch(w.site, w.pn, 20 * 60_000L) { r ->
            if (!r.ok) mod(w.id) { it.copy(lastError = nowMs()) }   // 查不到不擦上次数据：只记一次查询时间
            else {
                val item = WatchAlgo.pickItem(r.items + r.others, w.identStrings())
                // An offer no longer listed is stored as a snapshot marked missing, not skipped.
                val snap = item?.let(WatchAlgo::snapItem) ?: Snap(url = w.info("url") ?: r.url, missing = true)
                apply(w.id, mapOf("one" to snap))
            }
            step(ids, n + 1)
        } else snapshot(w.pn, w.sites ?: enabledSites, w.brand, w.qty) { snap -> apply(w.id, snap); step(ids, n + 1) }
    }

    private fun apply(id: String, snap: Map<String, Snap>) {
        val w = list.firstOrNull { it.id == id } ?: return
        val changes = mutableListOf<Change>()
        val isItem = w.isItem
        // This is the value before this round. The condition check compares it with the new state
        // to find conditions that were only just met.
        val old = if (isItem) w.last["one"] else WatchAlgo.total(w.last)

        if (isItem) {
            val cur = snap["one"] ?: return   // 无结果不推进，免得记一份错快照
            // The first snapshot of an offer has nothing to compare against, so it creates no
            // change.
            w.last["one"]?.let { prev ->
                val parts = WatchAlgo.diffParts(prev, cur, "价格")
                if (parts.isNotEmpty()) {
                    val tag = w.info("code") ?: w.info("channel") ?: ""
                    changes += Change("${SourceLookup.name(w.site)}" + (if (tag.isEmpty()) "" else "（$tag）") + "：" + parts.joinToString("；"), cur.url, w.site, WatchAlgo.significant(prev, cur, true))
                }
            }
        } else {
            // 每站分别比较
            for ((k, cur) in snap.toSortedMap()) {
                val prev = w.last[k] ?: continue
                val label = SourceLookup.name(k)
                val parts = WatchAlgo.diffParts(prev, cur, "最低价")
                if (parts.isNotEmpty()) changes += Change("${label}：" + parts.joinToString("；"), cur.url, k, WatchAlgo.significant(prev, cur, false))
            }
        }

        var updated = w.copy(
            first = w.first.ifEmpty { w.last.ifEmpty { snap } },
            last = if (isItem) snap else w.last + snap,
            prev = w.last,
            lastCheck = nowMs(),
            prevCheck = w.lastCheck,
            lastError = 0.0,   // 查到了：清查询失败时间
        )

        // 条件：本轮“刚达到”才触发；达到之后不每轮刷屏
        val cond = updated.cond
        val hit: Boolean
        if (cond?.isSet() == true) {
            val was = WatchAlgo.condHit(cond, old); val now = WatchAlgo.condHit(cond, updated.nowSnap)
            // Example: was = [A] and now = [A, B] give fresh = [B]; a condition already met before
            // does not fire again.
            val fresh = now.filter { it !in was }
            hit = fresh.isNotEmpty()
            if (hit) {
                val url = changes.firstOrNull()?.url ?: updated.info("url") ?: ""
                changes.add(0, Change("达到你设的条件：" + fresh.joinToString("、"), url, if (updated.isItem) updated.site else "", true))
            }
        } else { hit = changes.any(Change::big) }

        var events = events
        if (changes.isNotEmpty()) {
            updated = updated.copy(lastChange = nowMs())
            val lines = changes.map(Change::text)
            val sites = changes.map(Change::site).filter(String::isNotEmpty)   // 只保留有站点的
            // 未触发提醒的变化记为灰字事件
            events = (listOf(WatchEvent(updated.id, updated.pn, updated.lastChange, lines, changes[0].url, sites, quiet = !hit)) + events).take(200)
            if (hit) notify(updated.pn, lines)
        }
        setAll(list.map { if (it.id == id) updated else it }, events)
    }

    // MARK: - 拉取 + 摘要
    fun snapshot(pn: String, sites: List<String>, brand: String, qty: Int, done: (Map<String, Snap>) -> Unit) {
        SourceLookup.fetchAll(sites, pn, 20 * 60_000L) { res ->
            val m = mutableMapOf<String, Snap>()
            // A site whose fetch failed has no entry in the map, so apply leaves its old snapshot
            // in place.
            for ((slug, r) in res) if (r.ok) { val v = Compare.view(r, brand, qty); m[slug] = Snap(stock = v.stock, price = v.minPrice, count = v.count.toDouble(), url = r.url) }
            done(m)
        }
    }

    /** 本地通知（可测） */
    fun notify(pn: String, lines: List<String>, test: Boolean = false) =
        Notify.show((if (test) "【模拟】" else "") + "库存/价格变化：$pn", lines.joinToString("\n"))

    /**
     * big marks a change that is large enough to notify about when the watch has no condition.
     */
    private data class Change(val text: String, val url: String, val site: String, val big: Boolean)
}
