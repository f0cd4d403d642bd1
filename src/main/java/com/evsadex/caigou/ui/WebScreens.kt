/*
 * Three Compose screens share the AppState singletons: a license activation form, a tab that hosts
 * a long-lived WebView owned by AppState.ic, and a full-screen dialog browser. The activation form
 * sends the entered code and device name to license.activate from a coroutine and shows any
 * returned message. The tab never builds its own view; it mounts the shared one and reads its back
 * and progress state from ic. The dialog browser builds a fresh WebView for each SheetItem and
 * injects a document-start script limited to account-site origins. That script's messages can
 * trigger autofill, and the view is destroyed when the dialog leaves composition or the item
 * changes.
 */
package com.evsadex.caigou.ui

import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.evsadex.caigou.AccountSite
import com.evsadex.caigou.Accounts
import com.evsadex.caigou.AppState
import com.evsadex.caigou.SheetItem
import com.evsadex.caigou.core.Js
import com.evsadex.caigou.core.s
import com.evsadex.caigou.web.AutoFill
import com.evsadex.caigou.web.Inject

import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** 授权激活界面：输入解锁码与设备名称后激活 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActivateScreen() {
    // The saved license info prefills both fields; when info is null, the code field starts empty.
    val license = AppState.license
    var code by remember { mutableStateOf(license.info?.code ?: "") }
    // The device name uses the stored name only if it is non-empty, otherwise the capitalized
    // manufacturer plus the model, e.g. "samsung" and "SM-X" give "Samsung SM-X". The remember
    // call has no keys, so later changes to license.info do not reset fields the user is editing.
    var name by remember {
        mutableStateOf(
            license.info?.deviceName?.takeIf { it.isNotEmpty() }
                ?: (Build.MANUFACTURER.replaceFirstChar { it.uppercase() } + " " + Build.MODEL),
        )
    }
    // While busy is true, the button is disabled and shows a spinner, which blocks a second
    // activation from being launched. The err value holds the last activation message.
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "示例应用",
                        fontWeight = FontWeight.SemiBold
                    )
                }
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier
                .padding(pad)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
        ) {
            Text("示例应用 · IC 采购助手", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(8.dp))
            Text(
                "使用前需输入解锁码完成授权激活。解锁码可在官网 portal.example 免费领取或向管理员索取。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // 授权信息中记录的错误原因，直接展示给用户
            val serverErr = license.info?.error?.takeIf { it.isNotEmpty() }
            // The block is skipped when the stored error is null or empty.
            if (serverErr != null) {
                Spacer(Modifier.height(12.dp))
                Text(serverErr, color = red, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(24.dp))
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                label = { Text("解锁码") },
                placeholder = { Text("XXX-XX-XXXXXXXX-XXXX") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                textStyle = LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Ascii,
                    capitalization = KeyboardCapitalization.Characters,
                    autoCorrectEnabled = false,
                ),
            )
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.Top) {
                Icon(
                    Icons.Outlined.Info, null, Modifier
                        .size(16.dp)
                        .padding(top = 2.dp), tint = orange
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    "每个解锁码可同时绑定 1 台电脑与 1 部手机；30 天内可自助更换绑定设备 2 次，超出请联系管理员。请使用与浏览器扩展相同的解锁码。",
                    color = orange,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("设备名称") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(24.dp))
            Button(
                onClick = {
                    busy = true
                    err = ""
                    scope.launch {
                        // A null result from activate is mapped to an empty string, which hides
                        // the message below. Busy is cleared only after the suspend call returns.
                        err = license.activate(code, name) ?: ""
                        busy = false
                    }
                },
                enabled = !busy,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
            ) {
                // The spinner replaces the label, so the button keeps its 48dp height while work
                // runs.
                if (busy) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp) else Text("激活")
            }
            // Only a non-empty message adds the spacer and text, so a successful activation leaves
            // no gap.
            if (err.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Text(err, color = red, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
fun IcTab() {
    // The view, canGoBack and progress all come from ic, so this tab only reflects state that ic
    // keeps up to date.
    val ic = AppState.ic
    val wv = ic.webView
    // 按需载入常驻 WebView
    LaunchedEffect(wv) { ic.loadIfNeeded() }
    // WebView 内有上一页时拦截系统返回键并后退
    BackHandler(enabled = ic.canGoBack) { wv.goBack() }
    val progress = ic.progress

    Box(Modifier
        .fillMaxSize()
        .windowInsetsPadding(WindowInsets.statusBars), contentAlignment = Alignment.TopStart) {
        // Keying on the view makes AndroidView rebuild, and run its factory again, if ic ever
        // hands out a different WebView instance.
        key(wv) {
            // A View can have only one parent, and adding one that is still attached elsewhere
            // throws. The factory therefore detaches the shared view first, e.g. when the tab is
            // recomposed into a new host.
            AndroidView(
                factory = {
                    // 常驻 WebView 挂入时从旧父容器摘出
                    (wv.parent as? ViewGroup)?.removeView(wv)
                    wv
                },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // The bar appears only while loading is strictly between 0 and 1, e.g. 0.45 shows it,
        // while 0 or 1.0 hides it.
        if (progress > 0f && progress < 1f) {
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp)
                    .align(Alignment.TopCenter),
            )
        }
    }
}

/** 弹窗浏览器（独立于 IC 主页的 WebView） */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SheetBrowser(item: SheetItem, onClose: () -> Unit) {
    val ctx = LocalContext.current
    var title by remember { mutableStateOf("") }
    var progress by remember { mutableFloatStateOf(0f) }
    // Keying remember on item builds a new WebView whenever a different item is shown. The same
    // item keeps its view across recompositions.
    val wv = remember(item) {
        WebView(ctx).apply {
            Inject.setup(this, false)
            // 注入脚本只对各账号站点生效
            val origins = Inject.originRules(AccountSite.entries.map { it.domain })
            // The saved accounts become a JSON object of string values. Interpolating it writes
            // JSON text into the config, e.g. a map of one name to one value becomes accounts:
            // {"name":"value"}.
            val accounts = JsonObject(Accounts.saved().mapValues { JsonPrimitive(it.value) })
            val cfg = "window.__ICM_CFG = { settings: { qqCopy: false, hideAds: false }, accounts: $accounts };"
            // The config line and the bridge shim both run before the loaded app script. The shim
            // is given the same object name that the message listener below registers.
            val script = Inject.wrap(cfg + "\n" + Inject.webkitShim("icm", "icmNative"), Inject.load("app"))
            // When the WebView lacks document-start scripts, nothing is injected and the page
            // loads without the script.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                WebViewCompat.addDocumentStartJavaScript(this, script, origins)
            }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                // The listener accepts messages only from the same origin rules as the injected
                // script.
                WebViewCompat.addWebMessageListener(this, "icmNative", origins) { view, msg, _, isMainFrame, _ ->
                    if (!isMainFrame) return@addWebMessageListener
                    // Data that is null or does not parse as a JSON object is ignored.
                    val json = Js.obj(msg.data ?: "") ?: return@addWebMessageListener
                    // Only a needLogin message acts; any other type is ignored.
                    if (json.s("type") == "needLogin") AutoFill.fill(view)
                }
            }
            webViewClient = object : WebViewClientCompat() {
                // The title is cleared on each new page, so the bar shows the loading text until
                // onReceivedTitle supplies a new one.
                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) { title = "" }
                // Web schemes load inside the view by returning false. Every other scheme is
                // blocked. Only a user-tapped main-frame link is handed to an external app via
                // ACTION_VIEW; a redirect without a gesture is blocked silently. A missing handler
                // app is swallowed by the catch.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val scheme = (request.url.scheme ?: "").lowercase()
                    if (Inject.isWebScheme(scheme)) return false
                    if (request.hasGesture() && request.isForMainFrame) {
                        try { view.context.startActivity(Intent(Intent.ACTION_VIEW, request.url)) } catch (_: Exception) {}
                    }
                    return true
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onReceivedTitle(view: WebView, t: String?) { title = t ?: "" }
                // Progress arrives as 0 to 100 and is scaled to a fraction, e.g. 45 becomes 0.45.
                override fun onProgressChanged(view: WebView, p: Int) { progress = p / 100f }
            }
            // Loading starts as soon as the view is created, before it is attached to the dialog.
            loadUrl(item.url)
        }
    }
    // Keying on wv destroys the old view when the item changes, as well as when the dialog leaves
    // composition.
    DisposableEffect(wv) { onDispose { wv.destroy() } }

    // Dismissal by outside tap or by the close buttons all go through onClose. With
    // usePlatformDefaultWidth disabled, the dialog fills the screen width.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // 拦截系统返回键：先在前端网页内后退，无法后退才关闭
        BackHandler { if (wv.canGoBack()) wv.goBack() else onClose() }
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(title.ifEmpty { "加载中…" }, maxLines = 1) },
                    navigationIcon = { IconButton(onClick = onClose) { Icon(Icons.Default.Close, "关闭") } },
                    actions = {
                        IconButton(onClick = { if (wv.canGoBack()) wv.goBack() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, "前端网页后退")
                        }
                        TextButton(onClick = onClose) { Text("关闭") }
                    },
                )
            },
        ) { pad ->
            Box(Modifier.padding(pad).fillMaxSize()) {
                // The view is already remembered above, so the factory just hands it over; keyed on
                // it, so a new item's view replaces the old one.
                key(wv) { AndroidView(factory = { wv }, modifier = Modifier.fillMaxSize()) }
                // As in the tab, the bar shows only while the page is partly loaded.
                if (progress > 0f && progress < 1f) {
                    LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().height(2.dp))
                }
            }
        }
    }
}
