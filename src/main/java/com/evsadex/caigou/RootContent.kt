package com.evsadex.caigou

import androidx.compose.runtime.Composable
import com.evsadex.caigou.ui.AppRoot
import com.evsadex.caigou.ui.XbzTheme

/** 应用根界面。 */
internal val rootContent: @Composable () -> Unit = {
    AppRoot()
}

/** 套上 XbzTheme 的根界面。 */
internal val themedContent: @Composable () -> Unit = {
    XbzTheme(rootContent)
}
