/*
 * Holds one watch task and converts it to and from a JsonObject. Single watches (kind item or
 * supplier) keep each snapshot under the key "one", while other kinds keep one snapshot per group
 * key. toJson writes a single watch's snapshot as a bare object, and from/parseSnaps wraps it back
 * under "one", so the two sides must stay in step. changed compares the current snapshot with the
 * acknowledged one, or the first one when nothing is acknowledged, through WatchAlgo.significant.
 */
package com.evsadex.caigou.core

import kotlinx.serialization.json.JsonObject

/** 一条监听任务。单次监听 = 一条 Watch(kind=item/supplier)。 */
data class Watch(
    val id: String,
    val kind: String = "pn",          // item | supplier(单次) | pn(默认)
    val pn: String,
    val site: String = "",            // 站/供应商(item/supplier)
    val sites: List<String>? = null, // 候选站
    val brand: String = "",
    val qty: Int = 0,
    val ident: JsonObject = JsonObject(emptyMap()),
    val info: JsonObject = JsonObject(emptyMap()),
    val company: String = "",
    val home: String = "",
    val from: String = "",
    val cond: WatchCond? = null,
    val minutes: Int = 0,
    val times: List<String> = emptyList(),
    val addedAt: Double = nowMs(),
    val editAt: Double = 0.0,
    val first: Map<String, Snap> = emptyMap(),
    val last: Map<String, Snap> = emptyMap(),
    val prev: Map<String, Snap> = emptyMap(),
    val ack: Map<String, Snap>? = null,
    val ackAt: Double = 0.0,
    val lastCheck: Double = 0.0,
    val prevCheck: Double = 0.0,
    val lastChange: Double = 0.0,
    val lastError: Double = 0.0,
) {
    val isItem: Boolean get() = kind == "item"
    val isSup: Boolean get() = kind == "supplier"
    val single: Boolean get() = isItem || isSup

    // 单次监听的快照存于键 "one",多分组则汇总
    val nowSnap: Snap? get() = if (single) last["one"] else WatchAlgo.total(last)
    /**
     * A non-null ack replaces first as the baseline. An empty ack map is still non-null, so it
     * does not fall back to first, and the baseline becomes null.
     */
    val baseSnap: Snap? get() = if (single) (ack ?: first)["one"] else WatchAlgo.total(ack ?: first)

    val changed: Boolean
        get() {
            // If either snapshot is missing, for example before any check has run, no change is
            // reported.
            val b = baseSnap ?: return false
            val c = nowSnap ?: return false
            return WatchAlgo.significant(b, c, single)
        }

    /**
     * An empty string result becomes null, so callers can use ?: for defaults.
     */
    fun info(k: String): String? = info[k].str().ifEmpty { null }
    /**
     * Entries whose string form is empty are dropped.
     */
    fun identStrings(): Map<String, String> = ident.mapValues { it.value.str() }.filterValues { it.isNotEmpty() }

    // ── JSON 序列化 ──────────────────────────────
    fun toJson(): JsonObject = JB().apply {
        put("id", id); put("kind", kind); put("pn", pn)
        if (site.isNotEmpty()) put("site", site)
        if (sites != null) put("sites", jarr(sites))
        if (brand.isNotEmpty()) put("brand", brand)
        if (qty > 0) put("qty", qty)
        if (ident.isNotEmpty()) put("ident", ident)
        if (info.isNotEmpty()) put("info", info)
        if (company.isNotEmpty()) put("company", company)
        // Unlike the other string fields, home is written for suppliers even when it is empty.
        if (isSup) put("home", home)
        if (from.isNotEmpty()) put("from", from)
        // A cond that is not set is left out, which matches from discarding unset conds on read.
        cond?.takeIf { it.isSet() }?.let { put("cond", it.toJson()) }
        if (minutes > 0) put("minutes", minutes)
        if (times.isNotEmpty()) put("times", jarr(times))
        // Timestamps of zero or less are omitted. On read, a missing addedAt becomes nowMs().
        if (addedAt > 0) put("addedAt", addedAt)
        if (editAt > 0) put("editAt", editAt)
        if (ackAt > 0) put("ackAt", ackAt)
        if (lastCheck > 0) put("lastCheck", lastCheck)
        if (prevCheck > 0) put("prevCheck", prevCheck)
        if (lastChange > 0) put("lastChange", lastChange)
        if (lastError > 0) put("lastError", lastError)
        putSnaps("first", first)
        putSnaps("last", last)
        putSnaps("prev", prev)
        putSnaps("ack", ack)
    }.build()

    private fun JB.putSnaps(k: String, m: Map<String, Snap>?) {
        // Null or empty maps write nothing, so reading gives emptyMap, or null for ack.
        if (m == null || m.isEmpty()) return
        // For single watches only the "one" entry is written, as a bare snapshot, and any other
        // keys are lost.
        if (single) m["one"]?.let { put(k, it.toJson()) }
        else put(k, JsonObject(m.mapValues { it.value.toJson() }))
    }

    companion object {
        fun from(o: JsonObject): Watch? {
            // A missing or empty id rejects the whole object with null.
            val id = o.s("id").ifEmpty { return null }
            val kind = o.s("kind").ifEmpty { "pn" }
            // This must agree with isItem/isSup, because it decides the snapshot layout before the
            // Watch exists.
            val single = kind == "item" || kind == "supplier"
            val cond = o.o("cond")?.let { WatchCond.from(it) }?.takeIf { it.isSet() }
            return Watch(
                id = id, kind = kind,
                pn = o.s("pn"),
                site = o.s("site"),
                sites = o.a("sites")?.map { it.str() },
                brand = o.s("brand"),
                qty = o.d("qty").toInt(),
                ident = o.o("ident") ?: JsonObject(emptyMap()),
                info = o.o("info") ?: JsonObject(emptyMap()),
                company = o.s("company"),
                home = o.s("home"),
                from = o.s("from"),
                cond = cond,
                minutes = o.d("minutes").toInt(),
                times = o.a("times")?.map { it.str() } ?: emptyList(),
                addedAt = if (o["addedAt"] != null) o.d("addedAt") else nowMs(),
                editAt = o.d("editAt"),
                first = parseSnaps(o, single, "first") ?: emptyMap(),
                last = parseSnaps(o, single, "last") ?: emptyMap(),
                prev = parseSnaps(o, single, "prev") ?: emptyMap(),
                ack = parseSnaps(o, single, "ack"),
                ackAt = o.d("ackAt"),
                lastCheck = o.d("lastCheck"),
                prevCheck = o.d("prevCheck"),
                lastChange = o.d("lastChange"),
                lastError = o.d("lastError"),
            )
        }

        // 单次监听:整个对象即一个快照;多分组:每个键对应一个快照对象
        private fun parseSnaps(o: JsonObject, single: Boolean, k: String): Map<String, Snap>? {
            // A missing or non-object value gives null. Callers turn that into an empty map,
            // except for ack, which stays null so baseSnap falls back to first.
            val e = o[k] ?: return null
            if (e !is JsonObject) return null
            // In group maps, entries that are not objects are skipped. For example,
            // {"a":{...},"b":3} keeps only "a".
            return if (single) mapOf("one" to Snap.from(e))
            else e.entries.mapNotNull { (kk, v) -> (v as? JsonObject)?.let { kk to Snap.from(it) } }.toMap()
        }
    }
}
