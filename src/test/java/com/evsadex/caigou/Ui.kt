package com.evsadex.caigou

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.awaitCancellation
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.evsadex.caigou.core.nowMs
import java.io.File
import java.util.concurrent.TimeUnit
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

/** Tests: reads and drives the Compose screens through their semantics trees (no ui-test library here). */
object Ui {
    fun idle() { repeat(8) { ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS) } }

    /** Every window's root view: the activity and any dialog or popup. */
    private fun roots(): List<View> = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.map { g.getRootView(it) } }
    private fun composeViews(v: View): List<ViewRootForTest> =
        (if (v is ViewRootForTest) listOf(v) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { composeViews(g.getChildAt(it)) } } ?: emptyList())
    /** The views of class [c] in every window. */
    fun <T> views(c: Class<T>, v: View? = null): List<T> = if (v == null) roots().flatMap { views(c, it) } else
        listOfNotNull(v.takeIf(c::isInstance)?.let(c::cast)) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(c, g.getChildAt(it)) } } ?: emptyList())
    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun nodes(): List<SemanticsNode> {
        idle()
        // Robolectric draws no frames: lay out first so lazy lists compose the rows that came in since
        return roots().flatMap { composeViews(it) }.onEach { it.measureAndLayoutForTest() }
            .flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }
    fun label(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
    fun texts(): List<String> = nodes().flatMap { label(it) }
    fun has(text: String) = texts().any { text in it }

    private fun find(text: String): SemanticsNode =
        nodes().let { ns -> ns.firstOrNull { n -> label(n).any { it == text } } ?: ns.first { n -> label(n).any { text in it } } }

    /** Clicks the nearest clickable node holding [text]. */
    fun click(text: String) {
        var n: SemanticsNode? = find(text)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        checkNotNull(n) { "nothing clickable holds $text" }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the text field whose label or content holds [field]. */
    fun type(field: String, value: String) {
        var n: SemanticsNode? = find(field)
        while (n != null && n.config.getOrNull(SemanticsActions.SetText) == null) n = n.parent
        checkNotNull(n) { "no text field holds $field" }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Starts MainActivity as the launcher would, with the WebView glue stand-in in place. */
    fun start(): MainActivity {
        // Robolectric's WebView factory has no class loader: point it at the one holding the glue stand-in
        // before webkit first looks for it (webkit keeps what it found for the rest of the run).
        val f = ShadowWebView::class.java.getDeclaredMethod("getFactory").apply { isAccessible = true }.invoke(null)
        val cl = SupportLibReflectionUtil::class.java.classLoader
        val p = java.lang.reflect.Proxy.newProxyInstance(cl, arrayOf(android.webkit.WebViewFactoryProvider::class.java)) { _, m, a ->
            if (m.name == "getWebViewClassLoader") cl else m.invoke(f, *(a ?: emptyArray()))
        }
        ReflectionHelpers.setStaticField(ShadowWebView::class.java, "webViewFactoryProvider", p)
        compose()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    /** Compose across Robolectric tests that share one sandbox, set as Compose's own test rule would. */
    @OptIn(ExperimentalComposeUiApi::class, InternalComposeUiApi::class)
    private fun compose() {
        // An open menu asks for a frame on every frame, and Robolectric runs frames while any is asked for:
        // leave such endless loops waiting.
        WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer(object : InfiniteAnimationPolicy {
            override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation() }) }
        // Earlier tests' screens, never closed, still watch the app's state the tests share: stop them.
        Recomposer.runningRecomposers.value.forEach { ReflectionHelpers.getField<Recomposer>(it, "this$0").cancel() }
        // Compose's main dispatcher outlives each test's main looper: post again what the last looper dropped.
        val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val again = ReflectionHelpers.getField<Any>(d, "dispatchCallback")
        Handler(Looper.getMainLooper()).post(again as Runnable); d.choreographer.postFrameCallback(again as Choreographer.FrameCallback)
    }

    /** Writes what the activity's window shows to target/screens/NAME.png. */
    fun shot(a: android.app.Activity, name: String) {
        idle()
        val v = a.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        File("target/screens/$name.png").apply { parentFile!!.mkdirs() }.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Begins behind the licence gate: stores a licence as an earlier activation would have, then starts the stores. */
    fun licensed() {
        SecureStore.put("license", LicenseInfo(code = "T-1", token = "tok", deviceName = "Test", okAt = nowMs(), checkedAt = nowMs()).toJson().toString())
        AppState.init()
    }
}
