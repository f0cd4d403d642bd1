package org.chromium.support_lib_glue

import android.webkit.WebView
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface

/**
 * Tests only: a stand-in for the WebView APK's support-library glue, which Robolectric's WebView lacks.
 * It offers the features the app asks for, keeps what the app registers on each WebView (message
 * listeners, document-start scripts) and lets a test play the page's part through [post].
 */
object SupportLibReflectionUtil {
    val listeners = HashMap<WebView, MutableMap<String, InvocationHandler>>()
    val scripts = HashMap<WebView, MutableList<String>>()

    private fun handler(f: (String, Array<out Any?>) -> Any?) = InvocationHandler { _, m, args -> f(m.name, args ?: emptyArray()) }

    @JvmStatic fun createWebViewProviderFactory(): InvocationHandler = handler { name, args ->
        when (name) {
            "getSupportedFeatures" -> arrayOf("WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT:1", "ALGORITHMIC_DARKENING")
            "createWebView" -> webView(args[0] as WebView)
            "getWebkitToCompatConverter" -> handler { n, _ -> if (n == "convertSettings") handler { _, _ -> null } else null }
            else -> handler { _, _ -> null }
        }
    }

    private fun webView(w: WebView) = handler { name, args ->
        when (name) {
            "addWebMessageListener" -> { listeners.getOrPut(w) { HashMap() }[args[0] as String] = args[2] as InvocationHandler; null }
            "addDocumentStartJavaScript" -> {
                val s = args[0] as String
                scripts.getOrPut(w) { ArrayList() }.add(s)
                handler { n, _ -> if (n == "remove") scripts[w]?.remove(s); null }
            }
            else -> null
        }
    }

    private val onPostMessage: Method = WebMessageListenerBoundaryInterface::class.java.methods.first { it.name == "onPostMessage" }

    /** Delivers [data] to the listener [name] of [w], as the page's script posting it from the main frame would. */
    fun post(w: WebView, name: String, data: String) {
        val message = handler { n, _ -> when (n) { "getData" -> data; "getPorts" -> emptyArray<InvocationHandler>(); "getSupportedFeatures" -> emptyArray<String>(); else -> null } }
        val reply = handler { n, a ->
            when (n) { "getOrCreatePeer" -> (a[0] as java.util.concurrent.Callable<*>).call(); "getSupportedFeatures" -> emptyArray<String>(); else -> null }
        }
        listeners.getValue(w).getValue(name).invoke(null, onPostMessage, arrayOf(w, message, android.net.Uri.parse("https://www.ic.net.cn"), true, reply))
    }
}
