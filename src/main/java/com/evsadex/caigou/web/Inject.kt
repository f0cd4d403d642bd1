/*
 * Assembles the JavaScript strings and WebView settings that the browser screens use. Script
 * bodies come from .js assets through load, which caches each one by name. wrap, webkitShim and
 * darkPrelude build strings around those bodies, and darkCss reads the app asset again to pull out
 * its dark-mode rules. setup configures a WebView and can switch it to desktop mode; setDesktop
 * and isDesktop later toggle and detect that mode through the user-agent string.
 */
package com.evsadex.caigou.web

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.webkit.UserAgentMetadata
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import com.evsadex.caigou.XbzApp
import com.evsadex.caigou.core.Js

/**
 * 注入脚本的装配层：读 assets 里的 .js，拼成最终脚本。
 */
object Inject {
    const val DESKTOP_UA =
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"

    private val cache = HashMap<String, String>()
    private var mobileUA: String? = null

    /**
     * Each asset is read once as UTF-8 and then served from the cache; a missing asset makes
     * assets.open throw.
     */
    fun load(name: String): String = cache.getOrPut(name) {
        XbzApp.ctx.assets.open("$name.js").use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /** 让网页 JS 可调用 window.webkit.messageHandlers.<name>.postMessage(msg)，转给 <native>.postMessage(JSON 字符串)。 */
    fun webkitShim(name: String, native: String): String = """
        window.webkit = window.webkit || {};
        window.webkit.messageHandlers = window.webkit.messageHandlers || {};
        window.webkit.messageHandlers.$name = { postMessage: function (m) { try { $native.postMessage(JSON.stringify(m)); } catch (e) {} } };
    """.trimIndent()

    /** 包一层：仅对顶层文档生效（跳过 iframe），script 等 DOM 就绪后再跑。 */
    fun wrap(prelude: String, script: String): String = """
        (function () {
          if (window.top !== window) return;
          $prelude
          var run = function () {
        $script
          };
          if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', run, { once: true }); else run();
        })();
    """.trimIndent()

    /** 每个域名生成自身与子域两条 https 规则。 */
    fun originRules(domains: List<String>): Set<String> =
        domains.flatMap { listOf("https://$it", "https://*.$it") }.toSet()

    /** app.js 里所有 @media (prefers-color-scheme: dark) 块的内容拼在一起。 */
    val darkCss: String by lazy {
        val css = load("app")
        val sb = StringBuilder()
        val marker = "@media (prefers-color-scheme: dark)"
        // Walks each dark-mode block in turn, and depth counts nested braces so the block ends at
        // the brace that matches its opening one. Example: '@media (prefers-color-scheme: dark) {
        // .a{color:red} }' appends ' .a{color:red} ' and a newline.
        var i = css.indexOf(marker)
        while (i >= 0) {
            val o = css.indexOf('{', i)
            var depth = 0; var e = o
            while (e < css.length) { if (css[e] == '{') depth++ else if (css[e] == '}') { depth--; if (depth == 0) break }; e++ }
            if (o >= 0 && e < css.length) sb.append(css, o + 1, e).append('\n')
            // The next search starts after the closing brace, so the same block is never read
            // twice.
            i = css.indexOf(marker, e)
        }
        sb.toString()
    }

    fun darkPrelude(ctx: Context): String {
        val dark = (ctx.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES
        // Returns an empty prelude unless the system is in night mode and the asset contains dark
        // rules.
        if (!dark || darkCss.isEmpty()) return ""
        // Appending the style is itself a child-list change, so the lastElementChild check is what
        // stops the observer from re-appending the style in an endless loop.
        return """
            ;(function () {
              var css = ${Js.quote(darkCss)};
              // 放在页面最后，盖过 app.js 后面才加进来的浅色样式
              var add = function () {
                var st = document.getElementById('icm-dark');
                var root = document.documentElement;
                if (st && root.lastElementChild === st) return;
                if (!st) { st = document.createElement('style'); st.id = 'icm-dark'; st.textContent = css; }
                root.appendChild(st);
              };
              add();
              new MutationObserver(add).observe(document.documentElement, { childList: true });
            })();
        """.trimIndent()
    }

    /** 配置 WebView。 */
    fun setup(w: WebView, desktop: Boolean) {
        w.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            mediaPlaybackRequiresUserGesture = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            allowFileAccess = false
            allowContentAccess = false
            // Algorithmic darkening is turned on only where the WebView supports it, so older
            // WebViews show pages as they are served.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(this, true)
            }
        }
        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies are set per WebView, so they must be allowed on this instance in
        // addition to the global cookie switch.
        CookieManager.getInstance().setAcceptThirdPartyCookies(w, true)
        if (desktop) setDesktop(w, true)
        WebView.setWebContentsDebuggingEnabled(false)
    }

    /** 切手机/桌面：改 UA 并（桌面）补全 userAgentMetadata，使 JS 侧 navigator.userAgentData 也一致。
     *  不支持 USER_AGENT_METADATA 则仅改 UA。 */
    fun setDesktop(w: WebView, on: Boolean) {
        if (mobileUA == null) mobileUA = WebSettings.getDefaultUserAgent(w.context)
        // Setting a null user agent makes the WebView go back to its own default, and that is how
        // mobile mode is restored.
        w.settings.userAgentString = if (on) DESKTOP_UA else null
        if (WebViewFeature.isFeatureSupported(WebViewFeature.USER_AGENT_METADATA)) {
            try {
                val meta = if (on) {
                    // Desktop metadata starts from the current values and changes only the mobile
                    // flag and the platform, so the other fields stay as they were.
                    UserAgentMetadata.Builder(WebSettingsCompat.getUserAgentMetadata(w.settings))
                        .setMobile(false).setPlatform("macOS").build()
                } else {
                    UserAgentMetadata.Builder().build() // 恢复 WebView 默认
                }
                WebSettingsCompat.setUserAgentMetadata(w.settings, meta)
            } catch (_: Exception) { /* 忽略，UA 字符串已生效 */ }
        }
    }
    /**
     * Desktop mode is detected only by the exact desktop string, so any other custom user agent
     * counts as mobile.
     */
    fun isDesktop(w: WebView): Boolean = w.settings.userAgentString == DESKTOP_UA

    /** 真正的网页跳进 WebView；其它走系统。 */
    fun isWebScheme(s: String): Boolean = s in listOf("http", "https", "about", "data", "blob", "javascript")
}
