/*
 * Unit tests for the pure rules in core and two lookup helpers, run without Android. They cover
 * watch change detection and its messages, alert conditions, ladder pricing, per-source summary
 * views, net price from a price text, number-range typing and host matching. Each test builds its
 * inputs directly as JSON objects, Snap or Record, and asserts only on returned values. No state
 * passes between tests.
 */
package com.evsadex.caigou

import com.evsadex.caigou.core.Compare
import com.evsadex.caigou.core.Js
import com.evsadex.caigou.core.Record
import com.evsadex.caigou.core.Snap
import com.evsadex.caigou.core.SourceResult
import com.evsadex.caigou.core.WatchAlgo
import com.evsadex.caigou.core.WatchCond
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Rules the jobs rest on: watch change detection, price comparison, net price, QQ number ranges. */
class RulesTest {
    /**
     * Parses a JSON text into an object; if Js.obj returns null, the !! fails the test at once.
     */
    private fun j(s: String) = Js.obj(s)!!

    @Test fun significantChanges() {
        val base = Snap(stock = 100.0, price = 1.0)
        assertTrue(WatchAlgo.significant(base, base.copy(missing = true), false))
        // A drop to zero stock counts even for a part-number watch, unlike the 5% drop below.
        assertTrue(WatchAlgo.significant(base, base.copy(stock = 0.0), false))
        // 5% less stock counts for an item watch, not for a part-number watch
        assertTrue(WatchAlgo.significant(base, base.copy(stock = 95.0), true))
        assertFalse(WatchAlgo.significant(base, base.copy(stock = 95.0), false))
        // an unknown price (0) is no price change
        assertFalse(WatchAlgo.significant(base, base.copy(price = 0.0), true))
    }

    @Test fun diffPartsDescribeTheChange() {
        val b = Snap(stock = 100.0, price = 2.0)
        assertEquals(listOf("这一条在网站上找不到了（可能卖完或下架）"), WatchAlgo.diffParts(b, b.copy(missing = true, price = 1.0), "单价"))
        val parts = WatchAlgo.diffParts(b, Snap(stock = 0.0, price = 1.8), "单价")
        assertEquals("卖完了（原库存 100）", parts[0])
        // 1.8 against 2.0 is a 10.0% fall: (2.0 − 1.8) / 2.0 = 0.10. Only the prefix is checked,
        // so the rest of the text may vary.
        assertTrue(parts[1], parts[1].startsWith("单价降 10.0%"))
        val ladder = WatchAlgo.diffParts(b.copy(ladder = listOf(listOf(1.0, 2.0), listOf(10.0, 1.5))),
            b.copy(ladder = listOf(listOf(1.0, 2.0), listOf(10.0, 1.4))), "单价")
        // Only the 10-piece tier moved (1.5 to 1.4), so one tier change is reported and no stock
        // or price line appears.
        assertEquals(listOf("价格梯度有 1 档变化"), ladder)
    }

    @Test fun conditionsHit() {
        val c = WatchCond(stockBelow = 50.0, priceBelow = 1.0)
        // Stock 10 < 50 and price 0.9 < 1.0, so both conditions hit and two entries come back.
        assertEquals(2, WatchAlgo.condHit(c, Snap(stock = 10.0, price = 0.9)).size)
        // A missing item hits nothing, even with stock below the limit.
        assertTrue(WatchAlgo.condHit(c, Snap(stock = 10.0, missing = true)).isEmpty())
        // stockAbove is inclusive: stock exactly 10 meets stockAbove = 10.
        assertTrue(WatchAlgo.condHit(WatchCond(stockAbove = 10.0), Snap(stock = 10.0)).isNotEmpty())
    }

    @Test fun priceAtPicksTheTierAndFlags() {
        val it = j("""{"stock":30,"moq":5,"ladder":[[100,0.8],[1,1.2],[10,1.0]]}""")
        // The ladder is unsorted, yet qty 50 resolves to the tier starting at 10 (price 1.0).
        // Stock 30 < 50 sets short, and 50 ≥ moq 5 leaves belowMoq false.
        val h = Compare.priceAt(it, 50)
        assertEquals(1.0, h.price, 0.0); assertEquals(10, h.tierQty)
        assertTrue(h.short); assertFalse(h.belowMoq)
        assertTrue(Compare.priceAt(it, 2).belowMoq)
        // qty 0 falls to the lowest tier, price 1.2.
        assertEquals(1.2, Compare.priceAt(it, 0).price, 0.0)
    }

    @Test fun viewPrefersAnItemInStockAndFiltersBrand() {
        val items = listOf(
            j("""{"model":"LM358","brand":"TI","stock":5,"price":0.5}"""),
            j("""{"model":"LM358","brand":"德州仪器","stock":500,"price":0.7}"""),
            j("""{"model":"LM358","brand":"ST","stock":900,"price":0.6}"""),
        )
        val v = Compare.view(SourceResult(true, "", "u", items), qty = 100)
        // Stock 1405 = 5 + 500 + 900 sums every item. The minimum price 0.6 comes from the item
        // whose 900 in stock covers qty 100, not from the cheaper 0.5 item holding only 5.
        assertEquals(0.6, v.minPrice, 0.0); assertEquals(1405.0, v.stock, 0.0)
        val ti = Compare.view(SourceResult(true, "", "u", items), brand = "TI", qty = 100)
        // The brand filter keeps two items and hides one. Of the two it keeps, only the one with
        // 500 in stock covers qty 100, so its 0.7 is the minimum.
        assertEquals(2, ti.count); assertEquals(1, ti.hidden); assertEquals(0.7, ti.minPrice, 0.0)
        assertFalse(Compare.view(SourceResult(false, "需要登录", "u")).ok)
        // below the minimum order: the view names the item's moq, not the tier it falls in
        val moq = j("""{"stock":900,"moq":50,"ladder":[[1,1.2],[10,1.0]]}""")
        assertEquals(50, Compare.view(SourceResult(true, "", "u", listOf(moq)), qty = 20).bestMoq)
    }

    @Test fun netPrice() {
        assertEquals(1250.5, Record("a", 0.0, price = "¥1,250.5").netPrice!!, 1e-9)
        // 113 marked tax-inclusive nets to 100: 113 / 1.13.
        assertEquals(100.0, Record("a", 0.0, price = "113", tax = "含税").netPrice!!, 1e-9)
        // A zero or non-numeric price gives null, not 0.
        assertNull(Record("a", 0.0, price = "0").netPrice)
        assertNull(Record("a", 0.0, price = "面议").netPrice)
    }

    @Test fun qqNumberRanges() {
        assertEquals("enterprise", QQPrefix.guessType("2852123456"))
        assertEquals("personal", QQPrefix.guessType("12345678"))
    }

    @Test fun accountSiteByHost() {
        assertEquals(AccountSite.SZLCSC, AccountSite.matching("Passport.SZLCSC.com"))
        assertNull(AccountSite.matching("notszlcsc.com"))
    }
}
