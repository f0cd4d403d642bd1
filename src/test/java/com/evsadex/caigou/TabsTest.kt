/*
 * Robolectric UI tests for the licensed main screen at a fixed 360×640 dp size. Each test seeds
 * stores directly (records, watches, accounts, team files), starts the activity with Ui.start,
 * then drives it by visible text. It checks both the screen and the stores. begin gives every test
 * the same start: an unreachable server, a licence, the ic tab, no sheet and empty navigation
 * stacks. The last two tests check the RecordStore and WatchStore rules directly, without the UI.
 */
package com.evsadex.caigou

import android.app.Instrumentation
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.evsadex.caigou.core.JB
import com.evsadex.caigou.core.Record
import com.evsadex.caigou.core.Server
import com.evsadex.caigou.core.Snap
import com.evsadex.caigou.core.Watch
import com.evsadex.caigou.core.WatchCond
import com.evsadex.caigou.core.WatchEvent
import com.evsadex.caigou.core.nowMs
import com.evsadex.caigou.ui.Nav
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Behind the licence gate: the main screen and its tabs (records, watches, me), and the store rules they rest on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TabsTest {
    @Before fun begin() {
        Server.base = "http://127.0.0.1:9"   // no server here: syncs fail at once and keep local data
        Ui.licensed()
        // AppState and Nav are shared objects. Resetting the tab, the sheet and every stack keeps
        // one test's navigation out of the next.
        AppState.tab = "ic"; AppState.sheet = null; Nav.stacks.values.forEach { it.clear() }
    }

    /** Scrolls the tallest lazy list on screen so that its item [i] is composed. */
    private fun scrollTo(i: Int) {
        // Several nodes can carry ScrollToIndex, so the tallest is taken as the page's main list.
        // maxBy throws if none is on screen.
        Ui.nodes().filter { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }.maxBy { it.size.height }
            .config[SemanticsActions.ScrollToIndex].action!!.invoke(i)
        // Idling lets composition catch up, so item i exists before the caller looks for it.
        Ui.idle()
    }
    /**
     * first throws when no record has that company, which fails the test.
     */
    private fun rec(company: String) = AppState.records.items.first { it.company == company }
    private fun watch(id: String) = AppState.watches.list.first { it.id == id }

    @Test fun mainScreenTabsBadgeIntentSheetAndSnack() {
        // Stock went from 100 to 0, so this watch counts as changed and gives the watch tab its
        // badge of 1.
        AppState.watches.setAll(listOf(Watch("pn|LM358", pn = "LM358", lastCheck = nowMs(),
            first = mapOf("szlcsc" to Snap(stock = 100.0)), last = mapOf("szlcsc" to Snap(stock = 0.0)))), emptyList())
        val a = Ui.start()
        listOf("IC 交易网", "比价", "台账", "监控", "我的").forEach { assertTrue(it, Ui.has(it)) }
        assertTrue("watch badge", "1" in Ui.texts())
        Ui.click("台账"); assertEquals("records", AppState.tab)
        // An unknown record id pushed onto the records stack shows the deleted-record page instead
        // of failing.
        Nav.of("records").push("record:gone"); assertTrue(Ui.has("这条记录已删除"))
        Ui.click("台账")   // the current tab again: back to its root
        assertTrue(Nav.of("records").stack.isEmpty()); assertTrue(Ui.has("报价台账"))
        // A new intent carrying the tab extra switches the running activity's tab.
        Instrumentation().callActivityOnNewIntent(a, Intent().putExtra("tab", "watch"))
        assertEquals("watch", AppState.tab); assertTrue(Ui.has("全部检查"))
        AppState.sheet = SheetItem("https://www.szlcsc.com/", "szlcsc")
        assertTrue(Ui.has("加载中…"))
        AppState.sheet = SheetItem("https://www.ickey.cn/", "ickey"); Ui.idle()   // another item while open: its page shows
        assertTrue(Ui.views(WebView::class.java).any { shadowOf(it).lastLoadedUrl == "https://www.ickey.cn/" })
        Ui.click("关闭"); assertNull(AppState.sheet)
        var undone = false
        // undoable shows a snackbar with an undo action; tapping that action runs the lambda.
        AppState.undoable("已删除 · LM358") { undone = true }
        assertTrue(Ui.has("已删除 · LM358")); Ui.click("撤销"); assertTrue(undone)
    }

    @Test fun meTabSectionsRoutesAccountsLegalAndLogout() {
        // A saved account and a cookie give the me tab an account to list and something for logout
        // to clear.
        Accounts.save(SiteAccount("buyer01", "pw"), AccountSite.IC)
        CookieManager.getInstance().setCookie("https://www.szlcsc.com", "sid=1")
        AppState.tab = "me"
        val a = Ui.start()
        listOf("询价设置", "团队共享", "账号与同步", "多端同步", "buyer01").forEach { assertTrue(it, Ui.has(it)) }
        val me = Nav.of("me")
        // Each route is opened, checked, then cleared, so the next push starts from the root.
        Ui.click("团队共享"); assertTrue(Ui.has("创建")); me.clear()
        me.push("invites"); assertTrue(Ui.has("邀请码列表")); me.clear()
        me.push("teamEvents"); assertTrue(Ui.has("团队记录")); me.clear()
        Ui.click("立创商城")
        Ui.type("账号", "u1"); Ui.type("密码", "p1"); Ui.type("公司名称（选填）", "甲公司"); Ui.click("保存")
        assertEquals(SiteAccount("u1", "p1", "甲公司"), Accounts.load(AccountSite.SZLCSC)); assertTrue(Ui.has("u1"))
        Ui.click("立创商城"); Ui.click("删除此账号")
        // Deleting leaves the site with an empty SiteAccount as its loaded value.
        assertEquals(SiteAccount(), Accounts.load(AccountSite.SZLCSC))
        Ui.click("退出所有网站的登录"); Ui.click("退出")
        assertNull(CookieManager.getInstance().getCookie("https://www.szlcsc.com")); assertTrue(Ui.has("已退出 · 网站需重新登录"))
        // Lower sections are only composed after scrolling, hence scrollTo before the screenshot
        // and before tapping the privacy link.
        scrollTo(2); Ui.shot(a, "me")
        scrollTo(3); Ui.click("隐私政策")
        assertTrue(Ui.has("本文为占位文本：隐私政策正文待补充。"))
    }

    @Test fun recordsListSearchFilterEditDeleteTeammatesExportAndClear() {
        // a teammate's shared record, as an earlier team sync left it
        SecureStore.put("team", TeamInfo(code = "T", teamId = "t1", memberId = "m1", token = "x", name = "采购组", myName = "我",
            members = listOf(TeamMember("m1", "我", "owner"), TeamMember("m2", "小王", "member"))).toJson().toString())
        Files.write("team_log.json", JsonObject(mapOf("s1" to JB().apply {
            put("r", Record("s1", nowMs(), company = "丁电子", pn = "AMS1117", price = "0.3").toJson()); put("by", "m2") }.build())))
        AppState.init()
        val r = AppState.records
        r.log("深圳甲电子", "2851000001", "enterprise", "LM358", "2023+", "TI", "ic")
        r.log("乙科技", "12345678", "personal", "LM358", "", "", "ic")
        r.log("丙实业", "2851000002", "enterprise", "NE555", "", "", "ic")
        r.replace(rec("深圳甲电子").copy(price = "1.20", qty = "500", valid = true))
        // 1.50 tax-inclusive nets to about 1.33 (1.50 / 1.13), so the 1.20 quote stays the lowest.
        r.replace(rec("乙科技").copy(price = "1.50", tax = "含税", valid = true))
        AppState.tab = "records"
        val a = Ui.start()
        Ui.shot(a, "records")
        assertTrue(Ui.has("深圳甲电子") && Ui.has("丙实业") && Ui.has("最低"))
        Ui.type("搜索型号、公司、QQ、品牌、批号", "555")
        assertTrue(Ui.has("丙实业")); assertFalse(Ui.has("深圳甲电子"))
        // The search field is now found by its text 555; clearing it brings back the full list.
        Ui.type("555", "")
        Ui.click("更多"); Ui.click("只看有效")
        assertTrue(Ui.has("深圳甲电子")); assertFalse(Ui.has("丙实业"))
        // A second tap turns the valid-only filter off again.
        Ui.click("更多"); Ui.click("只看有效")
        // edit: a full-width price is normalised and makes the quote valid; clearing it unmarks it
        Ui.click("丙实业"); Ui.type("单价", "１２。５"); Ui.click("保存")
        rec("丙实业").let { assertEquals("12.5", it.price); assertTrue(it.valid); assertTrue(it.validAt > 0) }
        Ui.click("丙实业"); Ui.type("单价", ""); Ui.click("保存")
        assertFalse(rec("丙实业").valid)
        Ui.click("丙实业"); Ui.click("删除这条记录")
        // Undo restores the deleted row together with its part number.
        assertTrue(r.items.none { it.company == "丙实业" }); Ui.click("撤销"); assertEquals("NE555", rec("丙实业").pn)
        Ui.click("队友共享"); assertTrue(Ui.has("来自 小王"))
        Ui.click("AMS1117"); assertTrue(Ui.has("丁电子")); Ui.click("台账"); Ui.click("我的台账")
        Ui.click("更多"); Ui.click("导出报价台账")
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.evsadex.caigou.files", "${uri.scheme}://${uri.authority}")
        // Splitting on CRLF gives 4 parts: a header and the three own records. The teammate's
        // shared record is not among them.
        assertEquals(4, a.contentResolver.openInputStream(uri)!!.reader().readText().split("\r\n").size)
        Ui.click("更多"); Ui.click("清除全部记录"); Ui.click("清空")
        assertTrue(r.items.isEmpty())
    }

    @Test fun watchListFiltersDetailEventsAndPush() {
        PushInbox.enabled = true
        val t = nowMs()
        // Seeds three watch kinds: a part-number watch with a stock drop and a change time, an
        // item watch with a slight stock change, and a supplier watch. It also seeds one normal
        // event and one quiet event.
        AppState.watches.setAll(listOf(
            Watch("pn|LM358", pn = "LM358", sites = listOf("szlcsc", "ickey"), lastCheck = t - 600_000, lastChange = t,
                first = mapOf("szlcsc" to Snap(stock = 1200.0, price = 0.52)), last = mapOf("szlcsc" to Snap(stock = 300.0, price = 0.48))),
            Watch("item|szlcsc|C8734", kind = "item", pn = "STM32F103C8T6", site = "szlcsc", lastCheck = t - 3_600_000,
                info = JsonObject(mapOf("code" to JsonPrimitive("C8734"), "brand" to JsonPrimitive("ST"))),
                first = mapOf("one" to Snap(stock = 860.0, price = 7.9)), last = mapOf("one" to Snap(stock = 850.0, price = 7.9))),
            Watch(WatchStore.supId("华强芯城", "NE555"), kind = "supplier", pn = "NE555", site = "ic", company = "华强芯城")),
            listOf(WatchEvent("pn|LM358", "LM358", t, listOf("立创商城：库存减少：1,200 → 300")),
                WatchEvent("pn|LM358", "LM358", t - 60_000, listOf("立创商城：最低价降：0.50 → 0.48"), quiet = true)))
        AppState.tab = "watch"
        val a = Ui.start()
        Ui.shot(a, "watch")
        assertTrue(Ui.has("LM358") && Ui.has("STM32F103C8T6") && Ui.has("NE555") && Ui.has("有变化"))
        Ui.click("供应商"); assertTrue(Ui.has("NE555")); assertFalse(Ui.has("STM32F103C8T6"))
        Ui.click("元件"); assertTrue(Ui.has("STM32F103C8T6")); assertFalse(Ui.has("NE555"))
        Ui.click("全部"); Ui.click("LM358")
        Ui.type("库存低于", "50"); Ui.type("单价低于", "0.4"); Ui.click("保存并生效")
        assertEquals(WatchCond(stockBelow = 50.0, priceBelow = 0.4), watch("pn|LM358").cond)
        scrollTo(8); Ui.click("检查间隔"); Ui.click("4 小时")
        // Choosing 4 hours stores 240 minutes.
        assertEquals(240, watch("pn|LM358").minutes)
        Ui.click("监控"); Ui.click("变化记录 →")
        // Only the quiet event is shown as a minor fluctuation. The big-changes filter below hides
        // it and keeps the stock event.
        assertTrue(Ui.has("小幅波动"))
        Ui.click("更多"); Ui.click("仅看大变化"); assertFalse(Ui.has("小幅波动")); assertTrue(Ui.has("库存减少"))
        Ui.click("更多"); Ui.click("清空记录"); Ui.click("清空")
        assertTrue(AppState.watches.events.isEmpty())
        Ui.click("监控"); Ui.click("更多"); Ui.click("关闭推送通知")
        // Turning push off clears PushInbox.enabled, and the menu then offers to turn it back on.
        assertFalse(PushInbox.enabled)
        Ui.click("更多"); assertTrue(Ui.has("开启推送通知"))
    }

    @Test fun recordRules() {
        // one row per day + company + part number: moved to the top, first brand/batch kept, blank ones filled
        val s = RecordStore()
        s.log("甲公司", "111", "enterprise", "lm358", "", "", "ic")
        s.log("乙公司", "222", "personal", "NE555", "", "", "ic")
        // Padded company and upper-case part number still match the first row, so matching trims
        // and ignores case. The new brand and batch fill that row's blanks, and the row keeps its
        // first part-number spelling, lm358.
        s.log(" 甲公司 ", "333", "personal", " LM358 ", "2024+", "TI", "ic")
        // A later brand and batch do not overwrite the ones already filled, but qq takes the
        // newest value, 444.
        s.log("甲公司", "444", "enterprise", "LM358", "2025+", "ST", "ic")
        assertEquals(2, s.items.size)
        s.items[0].let { assertEquals(listOf("444", "TI", "2024+", "lm358"), listOf(it.qq, it.brand, it.batch, it.pn)) }
        // without a company the QQ number keys the row
        s.log("", "555", "personal", "TL431", "", "", "ic"); s.log("", "666", "personal", "TL431", "", "", "ic")
        // The two company-less rows have different qq values, so they stay separate, giving 4
        // rows.
        assertEquals(4, s.items.size)

        // best needs two valid prices of one part number (any case); ties count, net of tax
        fun q(id: String, pn: String, price: String, tax: String = "未税", valid: Boolean = true) = Record(id, 0.0, pn = pn, price = price, tax = tax, valid = valid)
        val b = RecordStore()
        b.update(listOf(q("a", "LM358", "1.0")))
        assertFalse(b.isBest(b.items[0]))
        // Net prices: a is 1.0, b is 1.13 / 1.13 = 1.0 (a tie), c is 1.5, and d is not valid. So a
        // and b are best, while c and d are not.
        b.update(listOf(q("a", "LM358", "1.0"), q("b", "lm358", "1.13", "含税"), q("c", "LM358", "1.5"), q("d", "LM358", "0.5", valid = false)))
        assertEquals(listOf(true, true, false, false), b.items.map { b.isBest(it) })

        // CSV: 15 columns, BOM, CRLF; a leading = + - @ is kept as text, quotes doubled
        val csv = b.exportCSV(listOf(Record("x", 0.0, company = "=HYPERLINK(\"u\")", qq = "+86", pn = "@A", price = "1.13", tax = "含税", valid = true, note = "-1+2")))
            .readText()
        assertTrue(csv.startsWith("\uFEFF"))
        val lines = csv.removePrefix("\uFEFF").split("\r\n")
        assertEquals(2, lines.size)
        lines.forEach { assertEquals(15, it.removeSurrounding("\"").split("\",\"").size) }
        val cols = lines[1].removeSurrounding("\"").split("\",\"")
        // Column 10 holds the net price (1.13 / 1.13 = 1) and column 13 the valid flag. Cells
        // starting with =, +, @ or - get a leading apostrophe, and inner quotes are doubled.
        assertEquals(listOf("'=HYPERLINK(\"\"u\"\")", "'+86", "'@A", "1", "是", "'-1+2"), listOf(cols[1], cols[2], cols[4], cols[10], cols[13], cols[14]))
    }

    @Test fun watchRules() {
        // Uses AppState's shared WatchStore; setAll replaces both its watches and its events.
        val w = AppState.watches
        w.setAll(listOf(Watch("pn|LM358", pn = "LM358", first = mapOf("szlcsc" to Snap(stock = 100.0)), last = mapOf("szlcsc" to Snap(stock = 0.0)))), emptyList())
        w.setCond("pn|LM358", WatchCond(stockBelow = 5.0)); assertEquals(5.0, watch("pn|LM358").cond!!.stockBelow, 0.0)
        w.setCond("pn|LM358", WatchCond()); assertNull(watch("pn|LM358").cond)   // emptied fields: no condition left
        // acknowledging makes the current values the baseline
        assertEquals(1, w.changedCount); w.ack(listOf("pn|LM358")); assertEquals(0, w.changedCount)
        // a supplier watch toggles
        assertTrue(w.addSupplier("NE555", "华强芯城", "").startsWith("已监控")); assertEquals(2, w.list.size)
        assertTrue(w.addSupplier("NE555", "华强芯城", "").startsWith("已取消")); assertEquals(1, w.list.size)
    }
}
