/*
 * Turns catalogue rows into snapshots and compares snapshots to decide what is worth reporting.
 * ident builds an identity map and key for a watched row, and pickItem later uses that map to find
 * the same row among fresh candidates. snapItem or total then produce Snap values. significant,
 * diffParts and condHit compare an older snapshot b with a newer n, or test one against a
 * WatchCond.
 */
package com.evsadex.caigou.core

import java.util.Locale
import kotlin.math.abs
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** 盯货核心算法：身份匹配 / 阈值比较 / 差异描述 / 条件命中。 */
object WatchAlgo {

    // 算一条多行项汇总快照：库存相加、挂牌价取最低正值
    fun total(s: Map<String, Snap>): Snap? {
        // An empty map gives null, not a zero snapshot, so callers can tell there is no data from
        // zero stock.
        if (s.isEmpty()) return null
        // Zero prices are ignored, so prices 0, 3.2 and 2.5 give 2.5. If every price is zero, the
        // result is 0.0.
        val positives = s.values.map { it.price }.filter { it > 0 }
        return Snap(
            stock = s.values.sumOf { it.stock },
            price = positives.minOrNull() ?: 0.0,
        )
    }

    // 跟上次比是否有显著变化：下架状态或有无库存变化必报；否则看库存 / 价格变化比例是否达到阈值（item 时更灵敏）
    fun significant(b: Snap, n: Snap, item: Boolean): Boolean {
        if (n.missing != b.missing) return true            // 下架 / 重新上架 一定要知道
        if ((b.stock > 0) != (n.stock > 0)) return true    // 跨层：卖完 / 到货一定要知道
        val sTh = if (item) 0.05 else 0.10
        val pTh = if (item) 0.001 else 0.02
        // The b.stock > 0 guard avoids dividing by zero. Going from 100 to 92 is 0.08, which is
        // reported for an item (0.05) but not otherwise (0.10).
        if (b.stock > 0 && abs(n.stock - b.stock) / b.stock >= sTh) return true
        // Going from 10 to 10.15 is 0.015, which passes the item threshold 0.001 but not 0.02. A
        // zero price on either side never counts.
        return b.price > 0 && n.price > 0 && abs(n.price - b.price) / b.price >= pTh
    }

    // 把前后两次快照的差异写成口语化的分行描述；下架时只返回这一条
    fun diffParts(b: Snap, n: Snap, word: String): List<String> {
        // A newly missing row suppresses every other line, including price.
        if (n.missing && !b.missing) return listOf("这一条在网站上找不到了（可能卖完或下架）")
        val parts = mutableListOf<String>()
        if (b.missing && !n.missing) {
            parts.add("重新上架，库存 ${Fmt.n(n.stock)}")
        } else {
            val ds = n.stock - b.stock
            when {
                // The sold-out and arrived cases come before the plain delta cases, so crossing
                // zero is described as such and not as a decrease or increase.
                b.stock > 0 && n.stock == 0.0 -> parts.add("卖完了（原库存 ${Fmt.n(b.stock)}）")
                b.stock == 0.0 && n.stock > 0 -> parts.add("到货了，库存 ${Fmt.n(n.stock)}")
                ds > 0 -> parts.add("库存增加 ${Fmt.n(ds)}：${Fmt.n(b.stock)} → ${Fmt.n(n.stock)}")
                ds < 0 -> parts.add("库存减少 ${Fmt.n(-ds)}：${Fmt.n(b.stock)} → ${Fmt.n(n.stock)}")
                else -> {}
            }
        }
        // This uses the same 0.1% threshold as the item price test in significant.
        if (b.price > 0 && n.price > 0 && abs(n.price - b.price) / b.price >= 0.001) {
            // Locale.US keeps a dot as the decimal mark. 10 → 9.5 gives "5.0" with 降.
            val pct = String.format(Locale.US, "%.1f", abs(n.price - b.price) / b.price * 100)
            parts.add("$word${if (n.price < b.price) "降" else "涨"} ${pct}%：${Fmt.p(b.price)} → ${Fmt.p(n.price)}")
        } else {
            // The ladder is only compared when the headline price did not move enough or one price
            // is zero.
            val bl = b.ladder
            val nl = n.ladder
            if (!bl.isNullOrEmpty() && !nl.isNullOrEmpty()) {
                var cnt = 0
                for (r in nl) {
                    if (r.size < 2) continue
                    // Tiers are paired by equal first element. New tiers with no old match, and
                    // old tiers that disappeared, are not counted.
                    val o = bl.firstOrNull { it.firstOrNull() == r[0] } ?: continue
                    if (o.size >= 2 && o[1] > 0 && r[1] > 0 && abs(r[1] - o[1]) / o[1] >= 0.001) cnt++
                }
                if (cnt > 0) parts.add("价格梯度有 $cnt 档变化")
            }
        }
        return parts
    }

    // 条件命中的描述串列表（空 = 未命中）
    fun condHit(c: WatchCond, v: Snap?): List<String> {
        // Null or missing snapshots never hit, whatever the thresholds.
        if (v == null || v.missing) return emptyList()
        val hits = mutableListOf<String>()
        // A zero threshold means unset. stockBelow is strict, but stockAbove is inclusive.
        if (c.stockBelow > 0 && v.stock < c.stockBelow) hits.add("库存低于 ${Fmt.n(c.stockBelow)}")
        if (c.stockAbove > 0 && v.stock >= c.stockAbove) hits.add("库存达到 ${Fmt.n(c.stockAbove)}")
        // A zero current price never satisfies the price condition.
        if (c.priceBelow > 0 && v.price > 0 && v.price <= c.priceBelow) hits.add("价格低于 ${Fmt.p(c.priceBelow)}")
        return hits
    }

    /**
     * Uppercases and keeps only letters and digits, so "ab-12 c" becomes "AB12C".
     */
    fun nrm(s: String): String =
        s.uppercase().filter { it.isLetterOrDigit() }

    // 读 JSON 里的字符串 / 数字（对接 JsonObject）
    fun str(item: JsonObject, k: String): String = item.s(k)
    fun num(item: JsonObject, k: String): Double = item.d(k)

    /**
     * Matches any of these query parameter names, so such links count as search pages and not
     * product pages.
     */
    private val searchRe = Regex("[?&](k|keyword|q|searchWord|keywords)=")
    private fun normUrl(u: String): String {
        val s = u.split("#")[0].lowercase().replace("https://", "").replace("http://", "")
        return if (s.endsWith("/")) s.dropLast(1) else s
    }
    private fun isSearchUrl(u: String): Boolean = u.contains(searchRe)

    // 身份键：优先规格码，其次商品链接（非搜索页），最后型号+品牌+封装+批次+通路。
    fun ident(item: JsonObject): Map<String, String> {
        val m = linkedMapOf<String, String>()
        for (k in listOf("model", "brand", "pkg", "code", "channel", "url", "batch", "img")) {
            val v = str(item, k); if (v.isNotEmpty()) m[k] = v
        }
        // stock and price are kept as Double strings so pickItem can parse stock back for its
        // tie-break bonus.
        m["stock"] = num(item, "stock").toString()
        m["price"] = num(item, "price").toString()
        val url = m["url"] ?: ""
        // 合作库存的 code 不进身份键，改存为 coopCode
        if (m["channel"] == "合作库存") m.remove("code")?.let { m["coopCode"] = it }
        // Priority is code, then a non-search url, then model fields. Absent fields normalise to
        // empty, for example "m:LM358|TI|||".
        val key = when {
            m["code"] != null -> "code:" + nrm(m["code"]!!)
            url.isNotEmpty() && !isSearchUrl(url) -> "url:" + normUrl(url)
            else -> "m:" + listOf(m["model"], m["brand"], m["pkg"], m["batch"], m["channel"])
                .joinToString("|") { nrm(it ?: "") }
        }
        m["key"] = key
        return m
    }

    // 从候选里挑目标行：先按规格码，再按链接，最后按型号评分（品牌、封装、批次、通路、库存）
    fun pickItem(items: List<JsonObject>, ident: Map<String, String>): JsonObject? {
        if (items.isEmpty()) return null
        // With a code present, only code matches are tried. No match returns null without trying
        // url or model.
        ident["code"]?.takeIf { it.isNotEmpty() }?.let { code ->
            val cands = items.filter { str(it, "code").isNotEmpty() && nrm(str(it, "code")) == nrm(code) }
            ident["channel"]?.takeIf { it.isNotEmpty() }?.let { ch ->
                return cands.firstOrNull { str(it, "channel") == ch } ?: cands.firstOrNull()
            }
            // Without a channel in ident, a non-合作库存 candidate is preferred.
            return cands.firstOrNull { str(it, "channel") != "合作库存" } ?: cands.firstOrNull()
        }
        // A url match returns at once. Otherwise matching falls through to model scoring.
        ident["url"]?.takeIf { it.isNotEmpty() && !isSearchUrl(it) }?.let { wu ->
            items.firstOrNull { str(it, "url").let { u -> u.isNotEmpty() && !isSearchUrl(u) } && normUrl(str(it, "url")) == normUrl(wu) }?.let { return it }
        }
        fun brandEq(a: String, b: String): Boolean {
            val x = nrm(a); val y = nrm(b)
            // Empty never matches. Containment either way counts, so "TI" matches "TIINC".
            return x.isNotEmpty() && y.isNotEmpty() && (x == y || x.contains(y) || y.contains(x))
        }
        var best = -1; var bi: JsonObject? = null
        for (row in items) {
            // The model must be equal after nrm. Other fields only add or subtract score.
            if (nrm(str(row, "model")) != nrm(ident["model"] ?: "")) continue
            var sc = 0
            ident["brand"]?.takeIf { it.isNotEmpty() }?.let { v -> sc += if (brandEq(str(row, "brand"), v)) 4 else -4 }
            ident["pkg"]?.takeIf { it.isNotEmpty() }?.let { v -> sc += if (nrm(str(row, "pkg")) == nrm(v)) 3 else -3 }
            ident["batch"]?.takeIf { it.isNotEmpty() }?.let { v -> sc += if (nrm(str(row, "batch")) == nrm(v)) 2 else -2 }
            ident["channel"]?.takeIf { it.isNotEmpty() }?.let { v -> sc += if (str(row, "channel") == v) 2 else -2 }
            ident["stock"]?.toDoubleOrNull()?.let { v -> if (v > 0 && num(row, "stock") == v) sc += 1 }
            // Strict > keeps the first row on ties. Brand match +4, pkg mismatch −3 and channel
            // match +2 score 3.
            if (sc > best) { best = sc; bi = row }
        }
        // A negative best score, such as a brand mismatch alone (−4), or no model match, gives
        // null.
        return if (best >= 0) bi else null
    }

    // 把一条目录项压成快照（现价 stock/price + ladder 前 10 档 + 链接）
    fun snapItem(item: JsonObject): Snap = Snap(
        stock = num(item, "stock"),
        price = num(item, "price"),
        ladder = item.a("ladder")?.take(10)?.map {
            // A non-array tier becomes an empty list, which diffParts skips through its r.size < 2
            // check.
            if (it is JsonArray) it.take(2).map { e -> e.dbl() } else emptyList()
        } ?: emptyList(),
        url = str(item, "url"),
    )
}
