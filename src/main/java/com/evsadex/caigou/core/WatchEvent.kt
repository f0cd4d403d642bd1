/*
 * Describes one change event for a subscription and converts it to and from a JsonObject with
 * matching keys. The JSON key "id" holds only wid, not the computed id property. That property
 * joins wid (or pn when wid is empty) with the time cut to a whole number, e.g. wid "", pn "X",
 * time 1700.9 gives "X|1700".
 */
package com.evsadex.caigou.core

import kotlinx.serialization.json.JsonObject

/**
 * 变更事件。
 */
data class WatchEvent(
    val wid: String,          // 订阅 id
    val pn: String,           // 型号
    val time: Double,
    val changes: List<String>,
    val url: String = "",
    val sites: List<String> = emptyList(),
    val quiet: Boolean = false,
) {
    /** 订阅 id（为空时用型号）|时间取整 */
    val id: String get() = "${wid.ifEmpty { pn }}|${time.toLong()}"

    /**
     * url and sites are written only when non-empty, while changes and quiet are always written.
     */
    fun toJson(): JsonObject = JB().apply {
        put("id", wid)          // wid 以 id 键写出
        put("pn", pn)
        put("time", time)
        put("changes", jarr(changes))
        if (url.isNotEmpty()) put("url", url)
        if (sites.isNotEmpty()) put("sites", jarr(sites))
        put("quiet", quiet)
    }.build()

    companion object {
        fun from(o: JsonObject): WatchEvent = WatchEvent(
            wid = o.s("id"),                                  // id 键对应 wid
            pn = o.s("pn"),
            time = o.d("time"),
            changes = o.a("changes")?.map { it.str() } ?: emptyList(),
            url = o.s("url"),
            sites = o.a("sites")?.map { it.str() } ?: emptyList(),
            quiet = o.b("quiet"),
        )
    }
}
