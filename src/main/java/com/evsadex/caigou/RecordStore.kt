/*
 * Keeps the inquiry ledger as a Compose-observable list of Record that is loaded from records.json
 * when the store is constructed. Every change goes through update, which swaps the list, schedules
 * a debounced write and, for local edits, reports changed and deleted ids to onChange. log merges
 * repeat contacts on the same day, and applyRemote merges pulled changes without reporting them
 * back. historyForPage, isBest and exportCSV only read the current list to build per-company JSON,
 * rank net prices and write a CSV file.
 */
package com.evsadex.caigou

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.evsadex.caigou.core.JB
import com.evsadex.caigou.core.Record
import com.evsadex.caigou.core.jarr
import com.evsadex.caigou.core.nowMs
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** 询价台账，存于 records.json */
class RecordStore {
    /**
     * The setter is private, so outside code changes the list only through update and the methods
     * that call it.
     */
    var items by mutableStateOf(loadList()); private set

    private fun loadList(): List<Record> {
        // A result that is not a JsonArray gives an empty ledger; non-object entries are skipped,
        // as is any null from Record.from.
        val arr = Files.read("records.json") as? JsonArray ?: return emptyList()
        return arr.mapNotNull { (it as? JsonObject)?.let { o -> Record.from(o) } }
    }

    private var saveJob: Job? = null
    /** 台账变更通知（参数为变更/删除的记录 id；remote=true 的更新不通知，避免回环） */
    var onChange: ((changedIds: List<String>) -> Unit)? = null
    fun update(next: List<Record>, remote: Boolean = false) {
        // The old map is captured before items is replaced, and the save is scheduled even for
        // remote updates.
        val old = items.associateBy { it.id }; items = next; scheduleSave()
        if (remote) return
        // Example: old holds A and B, next holds a modified A and a new C; changed is [A, C] and
        // deleted is [B].
        val changed = next.filter { old[it.id] != it }.map { it.id }
        val deleted = old.keys.filter { id -> next.none { it.id == id } }
        val all = changed + deleted
        if (all.isNotEmpty()) onChange?.invoke(all)
    }

    /** 应用云端拉取的变更（remote=true 不回推，避免回环；text 不覆盖本机填过的备注） */
    fun applyRemote(upserts: List<Record>, deletes: Set<String>) {
        if (upserts.isEmpty() && deletes.isEmpty()) return
        // Deletes are applied first. Each upsert then either replaces the row in place, keeping
        // the local text, or is appended. Appended ids are added to the index, so a repeated id in
        // upserts overwrites the row instead of adding it twice.
        val next = items.filter { it.id !in deletes }.toMutableList()
        val index = next.withIndex().associate { it.value.id to it.index }.toMutableMap()
        for (u in upserts) {
            val i = index[u.id]
            if (i != null) {
                next[i] = u.copy(text = next[i].text)
            } else {
                index[u.id] = next.size
                next.add(u)
            }
        }
        // Re-sorted newest first, and remote=true stops onChange from firing.
        update(next.sortedByDescending { it.time }, true)
    }

    // 防抖落盘
    private fun scheduleSave() {
        // Cancelling the pending job means a burst of updates within 400 ms writes only the last
        // snapshot.
        saveJob?.cancel()
        val snapshot = items
        saveJob = AppState.scope.launch(Dispatchers.IO) {
            delay(400)
            Files.write("records.json", JsonArray(snapshot.map { it.toJson() }))
        }
    }

    private fun day(ms: Double) =
        java.text.SimpleDateFormat("yyyy-M-d", java.util.Locale.CHINA).format(java.util.Date(ms.toLong()))
    /**
     * Example: blank company, qq "123" and pn " lm358" give "<day>|qq:123|LM358", so rows without
     * a company are told apart by QQ.
     */
    private fun key(ms: Double, co: String, pn: String, qq: String) =
        "${day(ms)}|${co.trim().ifEmpty { "qq:$qq" }}|${pn.trim().uppercase()}"

    /** 写入台账（同自然日 公司+型号 不重复；再次联系同一回复） */
    fun log(company: String, qq: String, qqType: String, pn: String, batch: String, brand: String = "", site: String) {
        val nowMs = nowMs()
        val k = key(nowMs, company, pn, qq)
        val next = items.toMutableList()
        // Any row in the list with the same key matches, not only the newest row.
        val idx = next.indexOfFirst { key(it.time, it.company, it.pn, it.qq) == k }
        if (idx >= 0) {
            // 同公司+型号当日已询价，再次联系同一回复：移到最前并更新时间/QQ。
            // 品牌/批次为空时补填，已有则以第一次为准
            val row = next.removeAt(idx)
            val b = row.batch.ifEmpty { batch }; val br = row.brand.ifEmpty { brand }
            next.add(0, row.copy(time = nowMs, qq = qq, qqType = qqType, brand = br, batch = b))
            update(next); return
        }
        // 时间戳36进制 + 4 位随机数作为 id
        val id = System.currentTimeMillis().toString(36) + (1000..9999).random()
        // Enterprise QQ contacts get action "chat", and all others get "copy".
        val type = if (qqType == "enterprise") "chat" else "copy"
        next.add(0, Record(id = id, time = nowMs,
            company = company, qq = qq, qqType = qqType, pn = pn, brand = brand, batch = batch,
            site = site, action = type))
        update(next)
    }

    /**
     * Example: "lm-358 n" becomes "LM358N", so punctuation and case variants share one key.
     */
    private fun pnKey(pn: String) = pn.uppercase().filter { it.isLetterOrDigit() }

    /** 供注入页面用：按公司名分组的精简历史（最近5条 + 数量 + 上次出价明细） */
    fun historyForPage(): JsonObject {
        val out = LinkedHashMap<String, JsonElement>()
        // Companies are grouped by trimmed name, and rows with a blank company are left out.
        for ((co, list) in items.filter { it.company.trim().isNotEmpty() }.groupBy { it.company.trim() }) {
            val sorted = list.sortedByDescending { it.time }
            // 上次出价：按型号取该公司该型号最近一次报价明细
            val priced = LinkedHashMap<String, JsonElement>()
            sorted.filter { it.price.isNotEmpty() }.reversed().forEach { // 倒序取，先遍历较旧的、后写入较新的覆盖（保持"最近一次"语义）
                priced[pnKey(it.pn)] = JB().apply {
                    put("price", it.price); put("tax", it.tax); put("pn", it.pn)
                }.build()
            }
            out[co] = JB().apply {
                put("n", sorted.size)
                // Distinct normalized part numbers, ordered newest first.
                put("pns", jarr(sorted.map { pnKey(it.pn) }.distinct()))
                put("recent", JsonArray(sorted.take(5).map {
                    JB().apply { put("t", it.time); put("pn", it.pn); put("price", it.price); put("tax", it.tax); put("qty", it.qty); put("batch", it.batch); put("id", it.id) }.build()
                }))
                put("priced", JsonObject(priced))
            }.build()
        }
        return JsonObject(out)
    }

    fun delete(ids: Collection<String>) { update(items.filterNot { it.id in ids }) }
    /**
     * An id that is not in the list leaves the list unchanged, so update reports nothing.
     */
    fun replace(r: Record) { update(items.map { if (it.id == r.id) r else it }) }

    /** 同型号所有有效报价中排第一（最低净成本）；至少两条有效报价才评定 */
    fun isBest(r: Record): Boolean {
        if (!r.valid) return false
        val net = r.netPrice ?: return false
        val key = r.pn.uppercase()
        // Matching here only uppercases the part number, unlike pnKey, so "LM-358" and "LM358"
        // count as different parts.
        val nets = items.filter { it.valid && it.pn.uppercase() == key }.mapNotNull { it.netPrice }
        if (nets.size < 2) return false   // 两条有效报价才可能评出最优
        // Ties count as best. Example: nets 10 and 12 make a record with net 10 the best.
        return net <= (nets.minOrNull() ?: net)
    }

    /** 导出CSV（共15列；公式注入防护采用单引号前缀） */
    fun exportCSV(list: List<Record> = items): File {
        val df = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.CHINA)
        fun csvCell(v: String): String {
            // A leading =, +, -, @, tab or CR gets an apostrophe so spreadsheets show the value as
            // text.
            val s = if (v.isNotEmpty() && v[0] in "=+-@\t\r") "'$v" else v
            return "\"" + s.replace("\"", "\"\"") + "\""
        }
        val head = arrayOf("日期时间","公司名","QQ","QQ类型","型号","品牌","批次","数量","价格","未税/含税","未税单价","货品","货期","有效报价","备注")
        val lines = ArrayList<String>(); lines.add(head.joinToString(",") { csvCell(it) })
        for (r in list) {
            // Example: a net of 1.23456 prints as "1.2346", and 2.5000 prints as "2.5".
            val net = r.netPrice?.let { java.math.BigDecimal(it).setScale(4, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() } ?: ""
            val cols = arrayOf(
                df.format(java.util.Date(r.time.toLong())), r.company, r.qq,
                if (r.qqType == "enterprise") "企业" else if (r.qqType.isNotEmpty()) "个人" else "",
                r.pn, r.brand, r.batch, r.qty, r.price,
                if (r.price.isNotEmpty()) r.tax else "", net, r.goods, r.lead,
                if (r.valid) "是" else "", r.note)
            lines.add(cols.joinToString(",") { csvCell(it) })
        }
        // 清理历次导出
        val dir = File(XbzApp.ctx.cacheDir, "export").apply { mkdirs() }
        // Earlier exports in this folder are deleted before the new file is written.
        dir.listFiles()?.forEach { it.delete() }
        val out = File(dir, "样例软件-询价台账-${java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.CHINA).format(java.util.Date())}.csv")
        // The BOM lets spreadsheet apps read the file as UTF-8, and rows are separated by CRLF.
        out.writeText("\uFEFF" + lines.joinToString("\r\n")); return out
    }
}
