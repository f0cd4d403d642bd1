package com.evsadex.caigou.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.evsadex.caigou.web.SourcesStore

/** 清空历史按钮（区头动作）。 */
@Composable
internal fun RecentClearButton(
    store: SourcesStore,
) {    TextButton(onClick = { store.clearRecent() }) { Text("清空") }
}
