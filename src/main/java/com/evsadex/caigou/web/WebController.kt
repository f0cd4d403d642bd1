/*
 * Wraps one WebView for browsing the IC trading site and exposes the view, its load progress and
 * its back-stack flag as Compose state. Page scripts are installed at document start where that
 * feature exists, or evaluated on page start and finish otherwise, and they report back through
 * the icmNative listener that onMessage dispatches. search() records a target path and a start
 * time; Client.shouldOverrideUrlLoading then counts hops along that path and watches for bounces
 * to the site root, and onPageFinished retries the search once after a short delay. Failures
 * replace the page with local HTML whose icm-app links route back into search, openRaw or goHome.
 */
package com.evsadex.caigou.web

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.webkit.ScriptHandler
import androidx.webkit.WebResourceErrorCompat
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.evsadex.caigou.AppState
import com.evsadex.caigou.QQLink
import com.evsadex.caigou.QQPrefix
import com.evsadex.caigou.Site
import com.evsadex.caigou.core.Js
import com.evsadex.caigou.core.s

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 托管 WebView 与全部 WebView 交互。
 */
class WebController(private val ctx: Context) {

    /**
     * Held in Compose state so that when onRenderProcessGone swaps in a fresh instance, the only
     * place it is assigned, anything reading it picks up the new view.
     */
    var webView: WebView by mutableStateOf(WebView(ctx)); private set
    /**
     * Fraction from 0 to 1 fed by onProgressChanged, e.g. 45 percent becomes 0.45.
     */
    var progress by mutableFloatStateOf(0f)
        private set
    var canGoBack by mutableStateOf(false)
        private set

    /**
     * True once a load has been requested; loadIfNeeded checks it, and it is reset after a
     * renderer crash so the new view loads again.
     */
    private var loaded = false
    /**
     * Becomes true when any ic.net.cn page finishes; until then onReceivedError shows the network
     * notice for any main-frame failure, not only during a search.
     */
    private var loadedOnce = false
    /**
     * Last non-empty part number reported by a "page" message; used as the fallback part number
     * for QQ handling.
     */
    private var lastPN = ""
    /**
     * Set both by a touch ACTION_UP and by main-frame "tap" messages, then compared against a 2000
     * ms window in shouldOverrideUrlLoading.
     */
    private var lastUserTap = 0L   // 用户真点击才放行跳转的判断窗
    /**
     * Set by openRaw and cleared by goHome and search; while true, HTTP error pages, bounce and
     * loop checks and the root redirect in onPageFinished are all skipped.
     */
    private var rawMode = false
    /**
     * Part number to search again once a bounced root page has finished loading; onPageFinished
     * reads and clears it.
     */
    private var retryAfterRoot: String? = null

    // 当前搜索的目标地址；null = 不在搜索中
    private var searchTarget: Uri? = null
    /**
     * With the 30-second window in searching, a search started 31 s ago no longer counts even
     * though searchTarget is still set.
     */
    private var searchAt = 0L
    private val searching get() = searchTarget != null &&
        System.currentTimeMillis() - searchAt < 30_000
    // 我们主动开的搜索页若又被 IC 交易网弹回：单次重试，再不出结果 → 判失败。
    // searchHops 另计同一搜索路径上的跳转次数，超过上限即判为循环
    private var searchRetried = false
    /**
     * Reset by each search call and raised only by main-frame navigations to the target's host and
     * path.
     */
    private var searchHops = 0

    /**
     * Checked once per controller; when false, scripts are evaluated from onPageStarted and
     * onPageFinished instead.
     */
    private val docStart = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
    /**
     * Limits both the message listener and the document-start script to ic.net.cn origins.
     */
    private val rules = Inject.originRules(listOf("ic.net.cn"))
    private var startScript: ScriptHandler? = null

    init { setupView() }

    private fun setupView() {
        Inject.setup(webView, false)
        // Returning false leaves the touch for the WebView to handle normally; only the time of
        // the lift is recorded.
        webView.setOnTouchListener { _, e ->
            if (e.action == MotionEvent.ACTION_UP) lastUserTap = System.currentTimeMillis()
            false
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // Registered only when supported; without it the page has no channel to onMessage.
            WebViewCompat.addWebMessageListener(webView, "icmNative", rules) { _, msg, _, isMain, _ ->
                onMessage(msg.data ?: "", isMain)
            }
        }
        // Cleared before installScripts because after a renderer crash the old handle belongs to
        // the destroyed view and must not be removed from it.
        startScript = null
        installScripts()
        webView.webViewClient = Client()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, p: Int) { progress = p / 100f }
        }
    }

    /**
     * The first part defines the config, the native messaging shim and the dark-mode prelude; the
     * second is the bundled "app" script, both passed to Inject.wrap.
     */
    private fun script(): String = Inject.wrap(
        "window.__ICM_CFG = ${AppState.configJSON()};\n" +
            Inject.webkitShim("icm", "icmNative") + "\n" + Inject.darkPrelude(ctx),
        Inject.load("app")
    )

    private fun installScripts() {
        if (!docStart) return
        // Removing the previous handler keeps a config change from leaving two copies of the
        // script on future documents.
        startScript?.remove()
        startScript = WebViewCompat.addDocumentStartJavaScript(webView, script(), rules)
    }

    /**
     * Reinstalling only affects documents loaded later, so the config is also pushed into the
     * current page, where __icmApply runs only if the page defined it.
     */
    fun applyConfig() {
        installScripts()
        webView.evaluateJavascript(
            "window.__ICM_CFG = ${AppState.configJSON()}; " +
            "window.__icmApply && window.__icmApply(window.__ICM_CFG);", null
        )
    }

    fun toast(text: String) {
        webView.evaluateJavascript("window.__icmToast && window.__icmToast(${Js.quote(text)}, 3200)", null)
    }

    fun loadIfNeeded() { if (!loaded) { loaded = true; webView.loadUrl("https://m.ic.net.cn/") } }

    fun goHome() {
        // searchPN is deliberately not cleared here, so a later error page still offers to retry
        // the last searched part number.
        loaded = true; rawMode = false; searchTarget = null; retryAfterRoot = null
        Inject.setDesktop(webView, false)
        webView.loadUrl("https://m.ic.net.cn/")
    }

    fun search(raw: String, retry: Boolean = false) {
        val pn = raw.trim()
        if (pn.isEmpty()) return
        // Blank input has already returned above, so a whitespace-only query leaves the current
        // search state untouched.
        loaded = true; rawMode = false; searchPN = pn
        searchTarget = Uri.parse(Site.searchURL(pn))
        searchAt = System.currentTimeMillis(); searchHops = 0
        // A retry keeps searchRetried true, so a second bounce to the root ends in the Bounced
        // notice instead of another retry.
        if (!retry) searchRetried = false
        // 搜索结果页按桌面样式加载
        Inject.setDesktop(webView, true)
        webView.loadUrl(Site.searchURL(pn))
    }

    fun openRaw(raw: String) {
        searchTarget = null; retryAfterRoot = null; rawMode = true
        Inject.setDesktop(webView, true)
        // A blank query opens the desktop home page; otherwise the desktop search page for the
        // trimmed text, with rawMode suppressing all search checks.
        webView.loadUrl(if (raw.isBlank()) "https://www.ic.net.cn/" else Site.searchURL(raw.trim()))
    }

    private fun showProblem(p: Problem) {
        // Clearing searchTarget ends the searching window, so later errors on this local page are
        // not treated as search failures.
        searchTarget = null; retryAfterRoot = null
        val (title, body) = when (p) {
            is Problem.Bounced, is Problem.Loop -> Pair(
                "IC 交易网没有给出搜索结果",
                "搜索时 IC 交易网把页面" + (if (p is Problem.Loop) "反复跳转" else "跳回了首页") +
                "，没有打开结果页。常见原因：搜索太频繁被暂时限制、账号要在网站上做验证，或者登录已经过期。<br><br>" +
                "可以过几分钟再试；或者点“打开原网页”，看 IC 交易网自己的提示" +
                "（需要验证的话可以直接在里面完成）" + "。"
            )
            is Problem.Http -> Pair(
                "IC 交易网拒绝了访问（错误 ${p.code}）",
                "可能是访问太频繁被暂时限制，或者当前网络被网站拦截了。<br><br>" +
                "等几分钟再试；换一个网络（Wi-Fi 和手机流量切换一下）通常也能恢复。"
            )
            is Problem.Network -> Pair(
                "连不上 IC 交易网",
                "${html(p.msg)}<br><br>请检查网络后重试。"
            )
        }
        // The part number is URL-encoded for the icm-app links and HTML-escaped separately where
        // it is shown as text.
        val enc = Site.enc(searchPN)
        val retry = if (searchPN.isEmpty()) "" else
            """<a class="p" href="icm-app://search?pn=$enc">重试</a>"""
        // The null base URL keeps this page off the ic.net.cn origin, so injected scripts and
        // messages do not apply; its buttons work only through icm-app links caught in
        // shouldOverrideUrlLoading.
        webView.loadDataWithBaseURL(null, """
            <!doctype html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
            <style>
            :root{color-scheme:light dark}
            body{margin:0;font:17px/1.5 system-ui,"Noto Sans CJK SC",sans-serif;background:#f2f2f7;color:#000}
            @media (prefers-color-scheme:dark){body{background:#000;color:#fff}.c{background:#1c1c1e!important}.s{color:#98989f!important}a{background:rgba(118,118,128,.24)!important}}
            .w{padding:56px 20px 40px;max-width:520px;margin:0 auto;text-align:center}
            .i{font-size:44px;line-height:1} h1{font-size:20px;font-weight:600;margin:14px 0 6px}
            .pn{font-size:15px;color:#6c6c70;margin-bottom:18px}
            .c{background:#fff;border-radius:14px;padding:14px 16px;text-align:left;font-size:15px} .s{color:#3c3c43}
            .b{display:flex;flex-direction:column;gap:10px;margin-top:22px}
            a{display:block;text-decoration:none;font-weight:600;border-radius:12px;padding:13px;background:rgba(120,120,128,.12);color:#3f51b5}
            a.p{background:#3f51b5!important;color:#fff}
            </style></head><body><div class="w">
            <div class="i">⚠️</div><h1>$title</h1>${if (searchPN.isNotEmpty()) """<div class="pn">型号：${html(searchPN)}</div>""" else ""}
            <div class="c"><span class="s">$body</span></div>
            <div class="b">$retry<a href="icm-app://raw?pn=$enc">打开原网页</a><a href="icm-app://home">回首页</a></div>
            </div></body></html>
        """.trimIndent(), "text/html", "utf-8", null)
    }

    /**
     * Selects the title and body of the notice; only Http carries a status code and only Network
     * carries a message.
     */
    private sealed class Problem {
        object Bounced : Problem(); object Loop : Problem(); class Http(val code: Int) : Problem()
        class Network(val msg: String) : Problem()
    }

    // 最近一次搜索的型号
    private var searchPN = ""
    /**
     * Ampersand is replaced first so the entities added afterwards are not escaped again, e.g. a<b
     * becomes a&lt;b.
     */
    private fun html(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /** 首页（含 /index.html /index.php）——搜索落点落在这里说明我们被顶回来了。 */
    fun isICRoot(u: Uri): Boolean {
        // Only the desktop hosts match, so the mobile home m.ic.net.cn never counts as a bounce.
        val h = u.host?.lowercase() ?: return false
        if (h != "www.ic.net.cn" && h != "ic.net.cn") return false
        val p = u.path?.lowercase() ?: ""
        return p.isEmpty() || p == "/" || p == "/index.html" || p == "/index.php"
    }

    private fun onMessage(body: String, isMain: Boolean) {
        // Bodies that do not parse as a JSON object are dropped, and unknown types fall through
        // the when silently.
        val payload = Js.obj(body) ?: return
        fun s(k: String) = payload.s(k)
        when (s("type")) {
            "search" -> search(s("pn"))
            "home" -> goHome()
            "raw" -> openRaw(s("pn"))
            // 记录真实用户点击的时间，供跳转判断用
            "tap" -> if (isMain) lastUserTap = System.currentTimeMillis()
            // 页面上报的当前型号
            "page" -> s("pn").takeIf { it.isNotEmpty() }?.let { lastPN = it }
            // 以桌面样式打开登录页
            "login" -> { loaded = true; Inject.setDesktop(webView, true)
                webView.loadUrl("https://member.ic.net.cn/login.php?from=www.ic.net.cn") }
            // 需要登录时自动填写
            "needLogin" -> if (isMain) AutoFill.fill(webView)
            "supplierWatch" -> AppState.watches.addSupplier(s("pn"), s("company"), s("home"))
                .let { toast(it) }
            "qq" -> {
                // A message without a QQ number is ignored.
                val uin = s("qq").takeIf { it.isNotEmpty() } ?: return
                AppState.handleQQ(uin, s("qqType"), s("company"), s("pn").ifEmpty { lastPN }, s("batch"), s("brand"), this)
            }
        }
    }

    inner class Client : WebViewClientCompat() {
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            canGoBack = view.canGoBack()
            // Fallback injection for any host ending in ic.net.cn, repeated at page finish because
            // the script may not have run yet.
            if (!docStart && Uri.parse(url ?: "").host?.endsWith("ic.net.cn") == true)
                view.evaluateJavascript(script(), null)
        }

        override fun onPageFinished(view: WebView, url: String?) {
            canGoBack = view.canGoBack()
            url?.let { u ->
                val uri = Uri.parse(u)
                if (uri.host?.endsWith("ic.net.cn") == true) loadedOnce = true
                if (!docStart && uri.host?.endsWith("ic.net.cn") == true)
                    view.evaluateJavascript(script(), null)

                // Any desktop root reached outside raw mode is checked again after 900 ms: a
                // pending retry searches again, otherwise the app returns to the mobile home.
                if (!rawMode && isICRoot(uri)) {
                    val q = retryAfterRoot; retryAfterRoot = null
                    AppState.scope.launch {
                        delay(900)
                        // The delay lets a redirect move off the root first; nothing happens if
                        // the page has already left it.
                        if (webView.url?.let { isICRoot(Uri.parse(it)) } == true) {
                            if (q != null) search(q, retry = true) else goHome()
                        }
                    }
                }
            }
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
            if (!request.isForMainFrame || rawMode) return
            // Only status 400 or higher from ic.net.cn main-frame loads replaces the page;
            // subresource failures are ignored.
            if (response.statusCode >= 400 && (request.url.host?.endsWith("ic.net.cn") == true))
                showProblem(Problem.Http(response.statusCode))
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceErrorCompat) {
            if (!request.isForMainFrame) return
            // Outside a search, errors are shown only before the first ic.net.cn page has
            // finished.
            if (searching || !loadedOnce) {
                val d = if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_RESOURCE_ERROR_GET_DESCRIPTION))
                    error.description.toString() else "网络错误"
                showProblem(Problem.Network(d))
            }
        }

        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) { canGoBack = view.canGoBack() }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // Returning true for a stale view tells WebView the crash is handled, so the app
            // process is not killed.
            if (view !== webView) return true
            (view.parent as? ViewGroup)?.removeView(view)
            view.destroy()
            webView = WebView(ctx)
            setupView()
            loaded = false
            // loaded was reset just above, so this always reloads the mobile home in the new view.
            loadIfNeeded()
            return true
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url
            val scheme = (url.scheme ?: "").lowercase()
            val main = request.isForMainFrame
            // 只放行真实用户操作（手势或刚点过屏幕）触发的主框架跳转
            val userNav = request.hasGesture() || System.currentTimeMillis() - lastUserTap < 2000
            val webScheme = Inject.isWebScheme(scheme)

            if (scheme == "icm-app") {
                when (url.host) {
                    "home" -> goHome()
                    "search" -> search(url.getQueryParameter("pn") ?: "")
                    "raw" -> openRaw(url.getQueryParameter("pn") ?: "")
                    else -> goHome()
                }
                return true
            }

            // QQ 链接优先接管
            val qq = QQLink.uin(url)
            // Allowed onward only if the link is a non-QQ web URL, or a main-frame navigation with
            // a gesture or a tap within 2000 ms; anything else is swallowed.
            if (!(qq == null && webScheme || main && userNav)) return true
            if (qq != null) {
                // With qqCopy on, the QQ number is passed to handleQQ with an enterprise or
                // guessed type and the last part number; otherwise it is opened directly.
                if (AppState.qqCopy)
                    AppState.handleQQ(qq, if (QQLink.isEnterprise(url)) "enterprise" else QQPrefix.guessType(qq),
                        "", lastPN, "", "", this@WebController)
                else AppState.openQQ(qq, true, null, this@WebController)
                return true
            }
            // Loop check: the 16th main-frame hop to the search target's host and path within the
            // searching window shows the Loop notice.
            if (main && !rawMode && (scheme == "http" || scheme == "https")) {
                // 同一搜索路径上反复跳转超过上限 → 判为循环
                searchTarget?.let { t ->
                    if (searching && url.host == t.host && url.path == t.path && ++searchHops > 15) {
                        showProblem(Problem.Loop); return true
                    }
                }
                // 搜索中被弹回首页：单次重试，再被弹回 → 判失败
                if (isICRoot(url) && searching) {
                    // The first bounce to the root during a search is allowed to load and queued
                    // for a retry; a second one shows the Bounced notice.
                    if (searchRetried) { showProblem(Problem.Bounced); return true }
                    searchRetried = true; retryAfterRoot = searchPN
                }
            }
            // UA 与目标页不符时先切换再重新加载
            if (main && (scheme == "http" || scheme == "https")) {
                val wantsDesktop = Site.wantsDesktop(url)
                // Only GET is reloaded after switching the user agent, because loadUrl would turn
                // a POST into a GET; e.g. a desktop-only page reached in mobile mode is reloaded
                // once in desktop mode.
                if (Inject.isDesktop(view) != wantsDesktop && request.method.equals("GET", true)) {
                    Inject.setDesktop(view, wantsDesktop)
                    view.loadUrl(url.toString())
                    return true
                }
            }
            // Web schemes load inside the WebView; other schemes are handed to the system, and
            // failures such as no matching app are silently ignored.
            if (webScheme) return false
            try {
                view.context.startActivity(Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Exception) {}
            return true
        }
    }
}
