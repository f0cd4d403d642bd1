package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evsadex.caigou.AppState

/** 应用根：未激活只显示激活页；激活后为主界面 + 弹窗浏览器；底部提示条（可撤销）。 */
@Composable
fun AppRoot() {
    val host = remember { SnackbarHostState() }
    LaunchedEffect(AppState.snack) {
        val text = AppState.snack ?: return@LaunchedEffect
        // 取走撤销动作，之后的普通提示不会带上它
        val undo = AppState.snackUndo.also { AppState.snackUndo = null }
        val r = host.showSnackbar(text, actionLabel = if (undo != null) "撤销" else null, withDismissAction = false)
        if (r == SnackbarResult.ActionPerformed) undo?.invoke()
        AppState.snack = null
    }
    Box(Modifier.fillMaxSize()) {
        if (!AppState.license.active) ActivateScreen()
        else {
            MainScreen()
            AppState.sheet?.let { SheetBrowser(it) { AppState.sheet = null } }
        }
        SnackbarHost(host, Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 80.dp))
    }
}

/** 主界面：底部 tab 栏 + 当前 tab 的内容。 */
@Composable
fun MainScreen() {
    val tab = AppState.tab
    Scaffold(
        bottomBar = { MainScreenTabBar(tab) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { pad ->
        Box(Modifier.padding(pad).consumeWindowInsets(pad).fillMaxSize()) {
            when (tab) {
                "sources" -> SourcesTab(Nav.of("sources"))
                "records" -> RecordsTab(Nav.of("records"))
                "watch" -> WatchTab(Nav.of("watch"))
                "me" -> MeTab(Nav.of("me"))
                else -> IcTab()
            }
        }
    }
}
