/*
 * Drives the app's web jobs in Robolectric by standing in for the page scripts: `post` delivers
 * JSON to a WebView's registered listener, `nav` asks the WebViewClient whether it takes over a
 * URL, and `reply` answers an off-screen lookup. Each test needs `Ui.start` before it touches
 * `AppState.ic`, `AppState.sources` or `AppState.watches`, because those read the started
 * activity's state. The shared `AppState` and `Prefs` outlive a test, so `begin` and `end` put
 * back the licence, the tab, the sheet and the list of switched-off sources.
 */
package com.evsadex.caigou

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.evsadex.caigou.core.Snap
import com.evsadex.caigou.core.SourceResult
import com.evsadex.caigou.core.Watch
import com.evsadex.caigou.web.Inject
import com.evsadex.caigou.web.SourceLookup
import com.evsadex.caigou.web.WebController
import java.util.concurrent.TimeUnit
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** The web jobs through their Kotlin side; the test plays the part of app.js / reader.js (no JS under Robolectric). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WebJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before `Ui.start`, so the activity begins licensed on the IC tab with no sheet open; a
     * test that needs another tab sets `AppState.tab` itself before starting.
     */
    @Before fun begin() { Ui.licensed(); AppState.tab = "ic"; AppState.sheet = null }
    /**
     * Empties `sourcesOff` so a test that switches sources off, as the sources test does through
     * `AppState.setSource`, leaves them all on for the next one.
     */
    @After fun end() { Prefs.set("sourcesOff", listOf<String>()) }

    /**
     * A bare main-frame GET with no redirect and no headers; only `gesture` varies, because the
     * client handles a desktop link differently when a user tap opened it.
     */
    private fun req(url: String, gesture: Boolean = false) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = gesture
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    /**
     * Returns what the client decided: true means the app handled the URL itself, false means the
     * WebView goes on to load it.
     */
    private fun nav(w: WebView, url: String, gesture: Boolean = false) = shadowOf(w).webViewClient.shouldOverrideUrlLoading(w, req(url, gesture))
    /**
     * The default channel is `icmNative`, which the IC page script posts to; lookup WebViews
     * answer on `lookupNative` instead.
     */
    private fun post(w: WebView, json: String, name: String = "icmNative") = SupportLibReflectionUtil.post(w, name, json)

    /** The off-screen lookup WebViews SourceLookup has open. */
    private fun lookups(): List<WebView> = SourceLookup.host!!.let { h -> (0 until h.childCount).map { h.getChildAt(it) as WebView } }
    /** Does reader.js's part on [site]'s lookup: the id from the shim, the result posted to lookupNative. */
    private fun reply(site: String, items: String, error: String = "") {
        // Takes the newest lookup WebView whose loaded host ends with the site's domain, so the
        // answer goes to the lookup most recently opened for that site; `last` throws if none is
        // open.
        val w = lookups().last { Uri.parse(shadowOf(it).lastLoadedUrl).host!!.endsWith(SourceLookup.source(site)!!.domain) }
        // Each lookup WebView holds exactly one document-start script, and the request id is read
        // from its `id: '…'` text; `single()` fails if a second script was added.
        val id = Regex("id: '(\\w+)'").find(SupportLibReflectionUtil.scripts.getValue(w).single())!!.groupValues[1]
        // An empty `error` is a successful answer; a non-empty one makes the site's result count
        // as failed.
        post(w, """{"type":"lookupResult","id":"$id","items":$items,"error":"$error"}""", "lookupNative")
        // Lets the posted result reach the caller's callback before the test checks it.
        Ui.idle()
    }
    private fun row(model: String, stock: Int, price: Double) = """{"model":"$model","brand":"TI","stock":$stock,"price":$price}"""

    /**
     * The IC WebView hangs in the activity's own window, opens the mobile site, and carries a
     * single start script that holds both the settings config and app.js.
     */
    @Test fun icTabLoadsTheMobileSiteWithAppJs() {
        val a = Ui.start()
        val wv = AppState.ic.webView
        assertSame(a.window.decorView, wv.rootView)
        assertEquals("https://m.ic.net.cn/", shadowOf(wv).lastLoadedUrl)
        val script = SupportLibReflectionUtil.scripts.getValue(wv).single()
        assertTrue(script.contains("window.__ICM_CFG = {\"settings\"") && script.contains(Inject.load("app")))
        assertTrue("icmNative" in SupportLibReflectionUtil.listeners.getValue(wv))
    }

    @Test fun searchLoadsTheDesktopPageAndBouncesEndOnTheProblemPage() {
        val wv = WebController(Ui.start()).webView
        val sw = shadowOf(wv)
        // The part number is trimmed and its slash percent-encoded, so " LM358/DR " becomes
        // `LM358%2FDR` in the desktop search URL.
        post(wv, """{"type":"search","pn":" LM358/DR "}""")
        assertEquals("https://www.ic.net.cn/search/LM358%2FDR.html", sw.lastLoadedUrl)
        assertTrue(Inject.isDesktop(wv))
        // bounced to the home page: the page lets it load, then the search is retried once
        assertFalse(nav(wv, "https://www.ic.net.cn/"))
        wv.loadUrl("https://www.ic.net.cn/"); sw.webViewClient.onPageFinished(wv, "https://www.ic.net.cn/")
        // The retried search is posted with a delay, so the looper must run past it before the URL
        // can be checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(Site.searchURL("LM358/DR"), sw.lastLoadedUrl)
        // bounced again: the problem page with its icm-app links
        assertTrue(nav(wv, "https://www.ic.net.cn/index.html"))
        val page = sw.lastLoadDataWithBaseURL.data
        assertTrue(page, page.contains("IC 交易网没有给出搜索结果") && page.contains("icm-app://search?pn=LM358%2FDR"))
        assertTrue(nav(wv, "icm-app://raw?pn=LM358%2FDR"))
        assertEquals(Site.searchURL("LM358/DR"), sw.lastLoadedUrl)
        assertTrue(nav(wv, "icm-app://home"))
        assertEquals("https://m.ic.net.cn/", sw.lastLoadedUrl); assertFalse(Inject.isDesktop(wv))
        // a desktop page opened from the mobile site is reloaded with the desktop UA
        assertTrue(nav(wv, "https://www.ic.net.cn/search/NE555.html", gesture = true))
        assertTrue(Inject.isDesktop(wv)); assertEquals("https://www.ic.net.cn/search/NE555.html", sw.lastLoadedUrl)
    }

    @Test fun qqLinkAndMessageLogTheContactAndCopy() {
        Ui.start()
        val wv = AppState.ic.webView
        // Reads the first item of the primary clip; it throws if nothing has been copied.
        fun clip() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // A `page` message sets the part number the next contact record is tied to, which is why
        // LM358 shows up in the first record.
        post(wv, """{"type":"page","pn":"LM358"}""")
        // a personal QQ link, no QQ app: logged, number copied, the page says QQ is missing
        assertTrue(nav(wv, "https://wpa.qq.com/msgrd?v=3&uin=12345678&site=qq", gesture = true))
        AppState.records.items.first().let { assertEquals(listOf("12345678", "personal", "LM358", "copy"), listOf(it.qq, it.qqType, it.pn, it.action)) }
        assertEquals("12345678", clip())
        assertTrue(shadowOf(wv).lastEvaluatedJavascript.contains("未检测到 QQ"))
        // QQ installed: an enterprise `qq` message copies the quote template and opens the chat
        val chat = QQLink.appURL("2852123456", true)
        // Registers an activity for the chat intent, so the app sees QQ as installed and opens the
        // chat rather than copying only.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, chat),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.tencent.mobileqq"; name = "Chat" } })
        post(wv, """{"type":"qq","qq":"2852123456","qqType":"enterprise","company":"深圳某某电子","pn":"NE555P"}""")
        AppState.records.items.first().let { assertEquals(listOf("深圳某某电子", "NE555P", "chat"), listOf(it.company, it.pn, it.action)) }
        assertEquals("您好，请问 NE555P 有现货吗？麻烦报个价，谢谢！", clip())
        assertTrue(shadowOf(wv).lastEvaluatedJavascript.contains("企业 QQ · 已复制询价话术"))
        // The chat opens after a delay, so the looper runs a second before the started activity is
        // checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(chat, shadowOf(app).nextStartedActivity.data)
    }

    @Test fun sourcesSearchSummarisesSitesAndAFailedSiteOpensTheSheet() {
        AppState.tab = "sources"
        val a = Ui.start()
        // Turns every site on except mouser, so only the four enabled sites are expected in
        // `loading`.
        WatchStore.allSites.forEach { AppState.setSource(it, it != "mouser") }
        val s = AppState.sources
        s.search("NE555P")
        assertEquals(setOf("szlcsc", "ickey", "bomman", "digikey"), s.loading)
        // Only the row for the asked model counts, so NE555DR is left out and szlcsc shows 1;
        // ickey's `ne555-p` still counts as NE555P.
        reply("szlcsc", "[${row("NE555P", 1000, 0.5)},${row("NE555DR", 9000, 0.1)}]")
        reply("ickey", "[${row("ne555-p", 2000, 0.4)}]")
        // An error from bomman gives no count; the screen shows it as a login hint that can be
        // tapped.
        reply("bomman", "[]", "需要登录")
        reply("digikey", "[]")
        assertTrue(s.loading.isEmpty())
        val (views, best) = s.views()
        assertEquals(listOf(1, 1, 0), listOf("szlcsc", "ickey", "digikey").map { views.getValue(it).count })
        // ickey is reported as cheapest because its price of 0.4 is below szlcsc's 0.5; digikey's
        // empty answer gives no price.
        assertEquals("ickey", best)
        assertTrue(Ui.has("最便宜"))
        // Tapping the login hint opens the sheet on bomman's search URL for the same part; closing
        // the sheet sets it back to null.
        Ui.click("需登录 · 轻点前往")
        assertEquals(SheetItem(SourceLookup.source("bomman")!!.url("NE555P"), "bomman"), AppState.sheet)
        assertTrue(Ui.has("加载中…"))
        Ui.click("关闭")
        assertNull(AppState.sheet)
    }

    @Test fun watchCheckRecordsAnEventAndNotifies() {
        Ui.start()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val w = AppState.watches
        val id = WatchStore.pnId("TL431A")
        // The stored base is stock 1000 at price 1.0; the reply then reports stock 0, which is
        // recorded as a sell-out change.
        w.setAll(listOf(Watch(id, pn = "TL431A", sites = listOf("szlcsc"), last = mapOf("szlcsc" to Snap(stock = 1000.0, price = 1.0)))))
        w.check(listOf(id))
        reply("szlcsc", "[${row("TL431A", 0, 1.0)}]")
        // `running` is cleared once the watch's only site has answered.
        assertNull(w.running)
        val e = w.events.single()
        assertFalse(e.quiet); assertTrue(e.changes[0], e.changes[0].startsWith("立创商城：卖完了"))
        assertEquals(0.0, w.list.single().last.getValue("szlcsc").stock, 0.0)   // the new values are the next check's base
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications.single()
        assertEquals("库存/价格变化：TL431A", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    @Test fun rulesTheWebJobsRestOn() {
        Ui.start()
        // QQ links: QQ schemes, wpa hosts, qidian only with uin=; "qidian" marks enterprise
        assertEquals("12345678", QQLink.uin(Uri.parse("tencent://message/?uin=12345678&Site=x")))
        assertEquals("2852123456", QQLink.uin(Uri.parse("https://wpa.qidian.qq.com/msgrd?uin=2852123456")))
        assertNull(QQLink.uin(Uri.parse("https://qidian.qq.com/x?qq=2852123456")))
        assertNull(QQLink.uin(Uri.parse("https://www.qq.com/?uin=12345678")))
        // The enterprise test ignores case, so an upper-case QIDIAN host still counts.
        assertTrue(QQLink.isEnterprise(Uri.parse("https://wpa.QIDIAN.qq.com/msgrd?uin=2852123456")))
        assertFalse(QQLink.isEnterprise(Uri.parse("https://wpa.qq.com/msgrd?uin=2852123456")))
        // app.js's dark blocks, without its light rules
        assertTrue(Inject.darkCss.contains(".icm-toast { background: rgba(242,242,247,.94)"))
        assertFalse(Inject.darkCss.contains("rgba(28,28,30"))
        // the IC home page (a bounced search) in its forms; the mobile site and result pages are not it
        val ic = AppState.ic
        // Host case, a bare host and `index.php` all count as the IC root; the mobile site and
        // result pages do not.
        assertTrue(listOf("https://WWW.ic.net.cn", "https://ic.net.cn/index.php").all { ic.isICRoot(Uri.parse(it)) })
        assertFalse(listOf("https://m.ic.net.cn/", "https://www.ic.net.cn/search/x.html").any { ic.isICRoot(Uri.parse(it)) })
        // lookups keep rows of the asked model only (order-only rows apart), then answer from the cache
        var r: SourceResult? = null
        SourceLookup.fetch("szlcsc", "AMS1117-3.3") { r = it }
        // Of three rows, the exact model is kept as an item, the order-only variant goes to
        // `others`, and AMS1117-5.0 is dropped, which gives sizes 1 and 1.
        reply("szlcsc", """[${row("AMS1117-3.3", 10, 0.2)},{"model":"ams1117 3.3","orderOnly":true},${row("AMS1117-5.0", 10, 0.2)}]""")
        assertEquals(listOf(1, 1), listOf(r!!.items.size, r!!.others.size))
        r = null
        // Counts the WebViews that got a start script, so a second fetch that creates no new
        // lookup leaves the count as it was.
        val made = SupportLibReflectionUtil.scripts.size
        // A lower-case model is served from the cache and answers at once, with no reply needed.
        SourceLookup.fetch("szlcsc", "ams1117-3.3") { r = it }
        assertEquals(1, r!!.items.size); assertEquals(made, SupportLibReflectionUtil.scripts.size)
        // a zero cache age asks the site again
        SourceLookup.fetch("szlcsc", "AMS1117-3.3", 0) { r = it }
        // Only the new lookup is open here, so `reply` cannot reach an earlier one by mistake.
        assertEquals(1, lookups().size)
        // A reply with an error and no rows gives a result whose `ok` is false.
        reply("szlcsc", "[]", "需要先登录该网站")
        assertFalse(r!!.ok)
    }
}
