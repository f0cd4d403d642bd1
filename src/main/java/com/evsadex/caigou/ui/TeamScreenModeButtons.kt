package com.evsadex.caigou.ui

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

/** 模式切换：加入 / 创建 */
internal fun TeamScreenModeButtons(
    mode: MutableIntState
): @Composable SingleChoiceSegmentedButtonRowScope.() -> Unit = {
    SegmentedButton(
        selected = mode.intValue == 0,
        onClick = { mode.intValue = 0 },
        shape = SegmentedButtonDefaults.itemShape(0, 2),
        label = { Text("加入") }
    )
    SegmentedButton(
        selected = mode.intValue == 1,
        onClick = { mode.intValue = 1 },
        shape = SegmentedButtonDefaults.itemShape(1, 2),
        label = { Text("创建") }
    )
}
