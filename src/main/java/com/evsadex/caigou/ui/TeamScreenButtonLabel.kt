package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 按钮内容：忙时转圈，否则显示加入 / 创建 */
internal fun TeamScreenButtonLabel(
    busy: MutableState<Boolean>,
    mode: MutableIntState
): @Composable RowScope.() -> Unit = {
    if (busy.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    else Text(
        text = if (mode.intValue == 0) "加入" else "创建"
    )
}
