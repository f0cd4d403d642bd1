/*
 * Holds three alert thresholds where zero means unset. isSet reports whether any is positive,
 * toJson writes only the positive ones, and from reads all three back through d.
 */
package com.evsadex.caigou.core

import kotlinx.serialization.json.JsonObject

/** 提醒条件：库存低于 / 达到阈值、价格低于阈值。 */
data class WatchCond(
    val stockBelow: Double = 0.0,
    val stockAbove: Double = 0.0,
    val priceBelow: Double = 0.0,
) {
    fun isSet(): Boolean = stockBelow > 0 || stockAbove > 0 || priceBelow > 0
    fun toJson(): JsonObject {
        val jb = JB()
        // Leaving out zero thresholds matches condHit, which ignores them.
        if (stockBelow > 0) jb.put("stockBelow", stockBelow)
        if (stockAbove > 0) jb.put("stockAbove", stockAbove)
        if (priceBelow > 0) jb.put("priceBelow", priceBelow)
        return jb.build()
    }
    companion object {
        fun from(o: JsonObject) = WatchCond(
            stockBelow = o.d("stockBelow"),
            stockAbove = o.d("stockAbove"),
            priceBelow = o.d("priceBelow"),
        )
    }
}
