/*
 * Looks up a part number on a fixed list of purchasing sites. Each site's search page loads in a
 * near-transparent WebView attached to `host`, and the injected page script posts result rows back
 * to the app. `fetch` first checks the cache. If the same site and part are already running or
 * queued, it adds the caller to that lookup's waiters; otherwise it queues a `Pending`. `pump`
 * starts queued lookups through `start` while fewer than `MAX_JOBS` are running. Each lookup ends
 * in `finish` when a result message, a login redirect or the 35-second timeout arrives, whichever
 * comes first. All state sits in plain unsynchronized collections.
 */
package com.evsadex.caigou.web

import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.evsadex.caigou.AppState
import com.evsadex.caigou.Site
import com.evsadex.caigou.core.Js
import com.evsadex.caigou.core.SourceResult
import com.evsadex.caigou.core.a
import com.evsadex.caigou.core.b
import com.evsadex.caigou.core.s

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * 多网站料号查询。
 *
 * 每次查询临时开一个**屏外** WebView，注入 reader 脚本，经原生通道把结果行回传给 App。
 * 拿到数据后销毁 WebView，结果按 站点+型号 缓存。
 */
object SourceLookup {

    /**
     * The lambda receives the part number after it passes through `Site.enc` and returns the full
     * search URL for that site.
     */
    data class Source(val key: String, val name: String, val domain: String, val make: (String) -> String) {
        fun url(pn: String): String = make(Site.enc(pn))
    }

    val sources: List<Source> = listOf(
        Source("szlcsc", "立创商城", "szlcsc.com") { "https://so.szlcsc.com/global.html?k=$it" },
        Source("ickey", "云汉芯城", "ickey.cn") { "https://search.ickey.cn/?keyword=$it" },
        Source("bomman", "圣禾堂", "bomman.com") { "https://www.bomman.com/global-search?searchWord=$it&eventType=search" },
        Source("digikey", "得捷", "digikey.cn") { "https://www.digikey.cn/zh/products/result?keywords=$it" },
        Source("mouser", "贸泽", "mouser.cn") { "https://www.mouser.cn/c/?q=$it" },
    )

    /**
     * Returns null for an unknown key, so `name` falls back to the key itself: `name("foo")` gives
     * "foo".
     */
    fun source(key: String) = sources.firstOrNull { it.key == key }
    fun name(key: String) = source(key)?.name ?: key

    // 可注入读取脚本的域：各采购源 + jlc.com。
    private val readDomains: List<String> = sources.map { it.domain } + listOf("jlc.com")

    /**
     * The same rules go to both `addWebMessageListener` and `addDocumentStartJavaScript`, so the
     * listener and the injected script use one origin set.
     */
    private val rules = Inject.originRules(readDomains)

    // 最小 shim：模拟 window.chrome.runtime.sendMessage，lookupWho 回本次查询 id，其余消息转发给原生 lookupNative。
    private fun shim(id: String): String = """
        window.chrome = { runtime: { sendMessage: function (m) {
          if (m && m.type === 'lookupWho') return Promise.resolve({ id: '$id' });
          try { lookupNative.postMessage(JSON.stringify(m)); } catch (e) {}
          return Promise.resolve({});
        } } };
    """.trimIndent()

    // ---- 单网站查询 ----

    private class Pending(val src: Source, val pn: String, val url: String, val waiters: MutableList<(SourceResult) -> Unit>)
    /**
     * `timeout` is assigned only after the job is registered in `jobs`, and `finish` cancels it.
     */
    private class LookupJob(val site: String, val pn: String, val url: String, val web: WebView,
        val waiters: MutableList<(SourceResult) -> Unit>) { var timeout: Job? = null }

    /**
     * Keyed by the random per-lookup id that `start` generates, not by site or part number.
     */
    private val jobs = HashMap<String, LookupJob>()
    private val queue = ArrayList<Pending>()
    /**
     * The key is the site key plus the uppercased part number, so "abc" and "ABC" share one entry.
     * `forget` depends on the "site|" prefix.
     */
    private val cache = HashMap<String, Pair<Long, List<JsonObject>>>() // site|PN -> (ts, items)
    const val CACHE_MS = 3 * 60 * 60 * 1000L                            // 缓存 3 小时
    private const val MAX_JOBS = 3                         // 最多同时 3 个屏外 WebView
    /**
     * Must be set before a queued lookup is started. `start` reads it at launch time, not at
     * enqueue time.
     */
    var host: FrameLayout? = null

    // 查某网站某型号：maxAgeMs>0 时复用该时长内的缓存，0 强制重查；同站同型号正在查或排队时并入其回调；
    // 否则入队。无错误的结果写回 cache。
    fun fetch(site: String, pn: String, maxAgeMs: Long = CACHE_MS, done: (SourceResult) -> Unit) {
        // An unknown site answers the callback at once and nothing is queued.
        val src = source(site) ?: return done(SourceResult(false, "网站不支持", ""))
        val url = src.url(pn)
        val cacheKey = "$site|${pn.uppercase()}"
        // Only error-free results are ever stored here. With the default maxAgeMs of 3 hours, an
        // entry 2 hours old is reused. With maxAgeMs of 1 hour, or 0, the page is fetched again.
        cache[cacheKey]?.let { (ts, items) ->
            if (maxAgeMs > 0 && System.currentTimeMillis() - ts < maxAgeMs) return done(result(items, "", url))
        }
        // 已在查同站同型号：并入其回调队列，不重复查询。
        jobs.values.firstOrNull { it.site == site && it.pn.uppercase() == pn.uppercase() }?.let { it.waiters.add(done); return }
        // Duplicates are detected by uppercase comparison only, not by `norm`, so "ABC-1" and
        // "ABC1" run as separate lookups.
        queue.firstOrNull { it.src.key == site && it.pn.uppercase() == pn.uppercase() }?.let { it.waiters.add(done); return }
        queue.add(Pending(src, pn, url, mutableListOf(done)))
        pump()
    }

    // 对 sites 各查一次，全部收齐后一起回调。
    fun fetchAll(sites: List<String>, pn: String, maxAgeMs: Long = CACHE_MS, done: (Map<String, SourceResult>) -> Unit) {
        val results = LinkedHashMap<String, SourceResult>()
        if (sites.isEmpty()) return done(results)
        // Cached sites answer synchronously inside this loop, and the rest answer later. The map
        // therefore fills in completion order, and `done` fires once it holds one entry per site.
        sites.forEach { s -> fetch(s, pn, maxAgeMs) { res -> results[s] = res; if (results.size == sites.size) done(results) } }
    }

    // 比对用归一：转大写，只留字母和数字。
    fun norm(s: String): String = s.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }

    // 在并发上限内从队列取任务启动。
    private fun pump() {
        // Called after every enqueue and after every `finish`, so the queue drains as slots free
        // up.
        while (jobs.size < MAX_JOBS && queue.isNotEmpty()) start(queue.removeAt(0))
    }

    // 起一个屏外 WebView 打开该型号的查询页，结果由 reader 回传，finish 收尾。
    private fun start(p: Pending) {
        // With no host, every waiter of this request gets a not-ready error and the request is
        // dropped. The `pump` loop then moves on to the next queued item.
        val h = host ?: return p.waiters.forEach {
            it(SourceResult(false, "App 还没准备好，请稍后再试", p.url))
        }
        // A random nine-digit number written in base 36. It is embedded in the shim and checked on
        // every message, so messages from other concurrent lookups are ignored.
        val id = (100000000..999999999).random().toString(36)
        val web = WebView(h.context)
        Inject.setup(web, true)
        web.setOnTouchListener { _, _ -> true } // 拦截触摸（alpha 0.01 纯 JS 后台拉取，防误触）
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
            // Without listener support no result can arrive, and the lookup ends only through the
            // login check or the timeout.
            WebViewCompat.addWebMessageListener(web, "lookupNative", rules) { _, msg, _, isMain, _ ->
                if (!isMain) return@addWebMessageListener
                val o = Js.obj(msg.data ?: "") ?: return@addWebMessageListener
                if (o.s("type") == "lookupResult" && o.s("id") == id)
                    finish(id, o.a("items")?.filterIsInstance<JsonObject>() ?: emptyList(), o.s("error"))
            }
        val shimFull = Inject.wrap(shim(id), Inject.load("reader"))
        val docStart = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        if (docStart) WebViewCompat.addDocumentStartJavaScript(web, shimFull, rules)
        web.webViewClient = object : WebViewClientCompat() {
            override fun onPageFinished(view: WebView, url: String?) {
                val uri = Uri.parse(url ?: return)
                val host = uri.host.orEmpty()
                // Matches the domain itself or any subdomain: so.szlcsc.com matches szlcsc.com,
                // but xszlcsc.com does not.
                val known = readDomains.any { host == it || host.endsWith(".$it") }
                // 不支持文档起始脚本时，页面加载完再在可读域上注入。
                if (!docStart && known) view.evaluateJavascript(shimFull, null)
                // 跳到非读取域的登录类页面：结束查询并提示登录。
                if (!known && Regex("login|passport|signin|auth", RegexOption.IGNORE_CASE).containsMatchIn(host + uri.path))
                    // The error is non-empty, so nothing is cached and a later `fetch` tries
                    // again.
                    finish(id, emptyList(), "需要先登录该网站")
            }
            // 只放行网页协议的跳转，其余拦下。
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
                !Inject.isWebScheme(request.url.scheme.orEmpty().lowercase())
        }
        // Sizes the view as 390 by 844 density-independent units. At density 2.0 that is 780 by
        // 1688 pixels.
        val w = (390 * h.resources.displayMetrics.density).toInt()
        val hh = (844 * h.resources.displayMetrics.density).toInt()
        web.alpha = 0.01f
        h.addView(web, FrameLayout.LayoutParams(w, hh))
        val job = LookupJob(p.src.key, p.pn, p.url, web, p.waiters)
        jobs[id] = job
        web.loadUrl(p.url)
        // If a result arrives first, `finish` cancels this timeout. If the timeout fires after a
        // result, `finish` returns early because the id is already gone.
        job.timeout = AppState.scope.launch { delay(35_000); finish(id, emptyList(), "查询超时") }
    }

    // 收尾：销毁 WebView、按型号过滤并写缓存、派发等待回调，起下一路。
    private fun finish(id: String, items: List<JsonObject>, error: String) {
        // Removing the job first makes repeated calls for the same id do nothing.
        val job = jobs.remove(id) ?: return
        job.timeout?.cancel()
        // The view is detached from its parent before `destroy`.
        job.web.stopLoading(); (job.web.parent as? ViewGroup)?.removeView(job.web); job.web.destroy()
        // 只保留 model 归一后与所查型号相同的行。
        val want = norm(job.pn)
        // Searching "ABC-123" keeps a row whose model is "abc123" and drops one whose model is
        // "ABC-1234".
        val matched = items.filter { norm(it.s("model")) == want }
        if (error.isEmpty()) cache["${job.site}|${job.pn.uppercase()}"] = System.currentTimeMillis() to matched
        val r = result(matched, error, job.url)
        job.waiters.forEach { it(r) }
        // Frees this job's slot, so the next queued lookup can start.
        pump()
    }

    // 清除该站的缓存。
    fun forget(site: String) { cache.keys.removeAll { it.startsWith("$site|") } }

    // 行集 → SourceResult：非 orderOnly 行最多 60 条，orderOnly 行最多 20 条。
    private fun result(all: List<JsonObject>, error: String, sourceUrl: String) = SourceResult(
        error.isEmpty(),
        error,
        sourceUrl,
        all.filterNot { it.b("orderOnly") }.take(60),
        all.filter { it.b("orderOnly") }.take(20),
    )

}
