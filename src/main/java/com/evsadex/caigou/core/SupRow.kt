/*
 * Converts a supplier row to and from a JsonObject: toJson writes each field under its own name,
 * and from reads those same keys back in constructor order.
 */
package com.evsadex.caigou.core

import kotlinx.serialization.json.JsonObject

/** 供应商一行（brand/batch/pkg/qty/note）。 */
data class SupRow(
    val brand: String = "",
    val batch: String = "",
    val pkg: String = "",
    val qty: Double = 0.0,
    val note: String = "",
) {
    fun toJson(): JsonObject {
        val jb = JB()
        jb.put("brand", brand)
        jb.put("batch", batch)
        jb.put("pkg", pkg)
        jb.put("qty", qty)
        jb.put("note", note)
        return jb.build()
    }

    companion object {
        /**
         * Keys here must match those written in toJson, or a round trip loses fields.
         */
        fun from(o: JsonObject) = SupRow(
            o.s("brand"),
            o.s("batch"),
            o.s("pkg"),
            o.d("qty"),
            o.s("note"),
        )
    }
}
