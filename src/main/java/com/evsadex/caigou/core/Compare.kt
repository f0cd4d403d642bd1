/*
 * Compares part prices across sources. It detects a brand code in free text, picks a unit price
 * from an item's quantity ladder, and builds a per-source summary. view runs the brand filter
 * through brandOf and prices each item through priceAt.
 */
package com.evsadex.caigou.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** 核心比价 */
object Compare {

    /** JS 中 \b 的等价写法:只以 ASCII 英数字和下划线为单词字符的零宽断言。 */
    private const val JS_B = "(?:(?<=[A-Za-z0-9_])(?![A-Za-z0-9_])|(?<![A-Za-z0-9_])(?=[A-Za-z0-9_]))"

    /** 把 \b 换成 JS_B,忽略大小写编译。 */
    private fun re(jsRegex: String): Regex =
        Regex(jsRegex.replace("\\b", JS_B), setOf(RegexOption.IGNORE_CASE))

    /**
     * Order matters because brandOf returns the first match. JS_B counts only ASCII letters,
     * digits and underscore as word characters, so a short code like ON next to Chinese text still
     * matches.
     */
    val BRANDS: List<Pair<String, Regex>> = listOf(
        "TI" to re("\\bTI\\b|texas|德州|德仪"),
        "ADI" to re("\\bADI\\b|analog\\s*dev|亚德诺|linear\\s*tech|凌力尔特|maxim|美信"),
        "ST" to re("\\bST\\b|\\bSTM\\b|stmicro|意法"),
        "NXP" to re("\\bNXP\\b|恩智浦|freescale|飞思卡尔"),
        "Microchip" to re("microchip|微芯|atmel|爱特梅尔"),
        "Infineon" to re("infineon|英飞凌|cypress|赛普拉斯|international\\s*rectifier"),
        "onsemi" to re("onsemi|on\\s*semi|\\bON\\b|安森美|fairchild|仙童"),
        "Renesas" to re("renesas|瑞萨|intersil|\\bIDT\\b"),
        "Nexperia" to re("nexperia|安世"),
        "Vishay" to re("vishay|威世"),
        "Toshiba" to re("toshiba|东芝"),
        "ROHM" to re("\\brohm\\b|罗姆"),
        "Murata" to re("murata|村田"),
        "Samsung" to re("samsung|三星"),
        "Yageo" to re("yageo|国巨"),
        "Diodes" to re("\\bdiodes\\b|美台"),
        "GigaDevice" to re("gigadevice|兆易"),
        "WCH" to re("\\bWCH\\b|沁恒"),
        "Winbond" to re("winbond|华邦"),
        "Micron" to re("micron|美光"),
    )

    /** 取品牌代码，未识别返回空串。 */
    fun brandOf(s: String): String {
        // This scans BRANDS in list order, so text that matches several patterns gets the earliest
        // code.
        for ((code, r) in BRANDS) if (r.containsMatchIn(s)) return code
        return ""
    }

    /**
     * tierQty is the start quantity of the chosen tier. reqMin is the smallest quantity the item
     * accepts.
     */
    data class Hit(val price: Double, val tierQty: Int, val short: Boolean, val belowMoq: Boolean, val reqMin: Int)

    private fun jsNum(e: JsonElement?): Double = e.dbl()

    /** 按需求量取成交价。
     *  ladder 格式 [[起订量,单价]...]，取起订量不超过需求量的最高一档。
     *  qty==0 → qty = 1。 */
    fun priceAt(item: JsonObject, qty: Int): Hit {
        /**
         * A quantity of 0 is priced as a single unit.
         */
        val q = if (qty == 0) 1.0 else qty.toDouble()
        // ladder.filter(p=>p[1]>0).map(p=>[+p[0]||1,+p[1]]).sort(asc by p[0])
        val lad = (item.a("ladder") ?: JsonArray(emptyList()))
            .mapNotNull { e ->
                val p = e as? JsonArray ?: return@mapNotNull null
                // Tiers with fewer than two entries or a non-positive price are dropped.
                if (p.size > 1 && jsNum(p[1]) > 0.0) p else null
            }
            .map { p ->
                val first = jsNum(p[0])
                // A tier starting at 0 is treated as starting at 1.
                listOf(if (first != 0.0) first else 1.0, jsNum(p[1]))
            }
            .sortedBy { it[0] }
        // find last p with qty>=p[0]
        var f: List<Double>? = lad.firstOrNull()
        /**
         * With the ladder sorted ascending, the last tier that q reaches wins. For
         * [[1,0.5],[10,0.4],[100,0.3]] and q=50, the price is 0.4 and tierQty is 10. If q is below
         * every tier, the first tier is kept.
         */
        for (p in lad) {
            if (q >= p[0]) f = p
        }
        /**
         * Without a usable ladder, the item's flat price field is used.
         */
        val price = if (f != null) f[1] else jsNum(item["price"])
        val stock = jsNum(item["stock"])
        val minQ = if (lad.isNotEmpty()) lad[0][0] else 1.0
        val moq = jsNum(item["moq"])
        /**
         * For example, a first tier of 10 and an moq of 5 give reqMin 10, so q=3 sets belowMoq.
         */
        val reqMin = maxOf(minQ, if (moq != 0.0) moq else 1.0)
        return Hit(
            price,
            if (f != null) f[0].toInt() else 1,
            short = q > 1.0 && stock < q,
            belowMoq = q < reqMin,
            reqMin = reqMin.toInt(),
        )
    }

    /** 单个来源的汇总视图；brand 非空时只保留该品牌及未识别品牌的条目。 */
    fun view(r: SourceResult, brand: String = "", qty: Int = 0): SourceView {
        // A failed source yields a view carrying only its error and url.
        if (!r.ok) return SourceView(false, r.error, r.url)
        val all = r.items
        // 品牌代码为稳定英文键；未识别品牌("")不按品牌滤掉
        val items = if (brand.isNotEmpty()) all.filter { brandOf(it.s("brand")).let { b -> b.isEmpty() || b == brand } } else all
        val q = if (qty == 0) 1 else qty
        // 优先选不缺货且满足起订量的最低价，没有则在所有有价者中取最低价。
        val tiers = items.map { priceAt(it, q) }
        // Candidates need a positive price, enough stock and a quantity at or above the minimum.
        // If there are none, the cheapest priced item is picked regardless.
        val realCand = items.indices.filter { tiers[it].price > 0 && !tiers[it].short && !tiers[it].belowMoq }
        val fallback = items.indices.filter { tiers[it].price > 0 }
        val pickIdx = (if (realCand.isNotEmpty()) realCand else fallback).minByOrNull { tiers[it].price }
        val pick = pickIdx?.let { tiers[it] }
        // The stock total covers only the filtered items. reqMin is reported only when the pick is
        // below its minimum. The last value counts the items removed by the brand filter.
        return SourceView(
            true, "", r.url,
            items,
            items.size,
            items.sumOf { jsNum(it["stock"]) },
            pick?.price ?: 0.0,
            (pick != null && qty > 1 && pick.short),
            if (pick?.belowMoq == true) pick.reqMin else 0,
            all.size - items.size,
        )
    }
}
