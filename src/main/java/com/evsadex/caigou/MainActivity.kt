/*
 * Hosts the whole UI in a FrameLayout that stacks a plain container beneath the Compose content.
 * That container is handed to SourceLookup as the host for its WebView. The activity forwards
 * lifecycle, configuration and intent events to AppState, and installs the notification-permission
 * request that AppState triggers later.
 */
package com.evsadex.caigou

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.platform.ComposeView
import androidx.core.content.ContextCompat
import com.evsadex.caigou.web.SourceLookup

class MainActivity : ComponentActivity() {

    private var askedNotify = false
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity starts. The permission result is ignored.
     */
    private val notifyPerm = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        AppState.initWeb(this)

        // FrameLayout 容器：底层 master 作 SourceLookup.host 承载其 WebView，上层 Compose 覆盖。
        val container = FrameLayout(this)
        val master = FrameLayout(this)
        // Added first so the Compose view added afterwards draws on top of it.
        container.addView(master, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT))
        SourceLookup.host = master
        val compose = ComposeView(this)
        compose.setContent(themedContent)
        container.addView(compose, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT))
        setContentView(container)

        // 通知权限：Android 13+ 且尚未授权时只请求一次
        AppState.requestNotify = {
            if (Build.VERSION.SDK_INT >= 33 && !askedNotify
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // askedNotify belongs to this activity instance, so a recreated activity may ask
                // again.
                askedNotify = true
                notifyPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // Handles the intent that launched the activity; later intents arrive through onNewIntent.
        handleIntent(intent)
    }

    // 携 tab 的 Intent → 切到对应页签
    override fun onNewIntent(intent: android.content.Intent) { super.onNewIntent(intent); handleIntent(intent) }
    private fun handleIntent(i: android.content.Intent?) { i?.getStringExtra("tab")?.let { AppState.tab = it } }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        // AppState receives the new configuration first, and only then is the main WebView
        // reloaded.
        super.onConfigurationChanged(newConfig); AppState.pushConfig()
        // 配置变化后让主 WebView 重新加载
        AppState.ic.webView.reload()
    }

    override fun onResume() { super.onResume(); AppState.becameActive() }
    override fun onPause()  { super.onPause(); AppState.foreground = false }
}
