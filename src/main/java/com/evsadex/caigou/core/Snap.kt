/*
 * Holds one row's stock snapshot and converts it to and from a JsonObject. toJson always writes
 * stock and price. It omits count, ladder and rows when they are null, url when it is empty and
 * missing when it is false, so default values become absent keys.
 */
package com.evsadex.caigou.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/** 行庫存快照。 */
data class Snap(
    val stock: Double = 0.0,
    val price: Double = 0.0,
    val count: Double? = null,
    val ladder: List<List<Double>>? = null,
    val rows: List<SupRow>? = null,
    val url: String = "",
    val missing: Boolean = false,
) {
    companion object {
        fun from(o: JsonObject): Snap = Snap(
            stock = o.d("stock"),
            price = o.d("price"),
            count = o["count"]?.let { if (it is JsonNull) null else it.dbl() },
            ladder = o.a("ladder")?.map { (it as? JsonArray)?.map { e -> e.dbl() } ?: emptyList() },
            rows = o.a("rows")?.mapNotNull { (it as? JsonObject)?.let { r -> SupRow.from(r) } },
            url = o.s("url"),
            missing = o.b("missing"),
        )
    }

    fun toJson(): JsonObject {
        val jb = JB()
        jb.put("stock", stock)
        jb.put("price", price)
        count?.let { jb.put("count", it) }
        ladder?.let { jb.put("ladder", JsonArray(it.map { row -> JsonArray(row.map { v -> Js.num(v) }) })) }
        rows?.let { jb.put("rows", JsonArray(it.map { r -> r.toJson() })) }
        if (url.isNotEmpty()) jb.put("url", url)
        if (missing) jb.put("missing", true)
        return jb.build()
    }
}
