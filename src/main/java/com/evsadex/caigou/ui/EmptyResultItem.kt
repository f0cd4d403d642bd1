/*
 * Renders the no-results placeholder as a lazy list item. Its action resets both filters the
 * caller passes in, clearing the search text and switching the valid-only toggle off.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.EmptyResultItem(
    query: MutableState<String>,
    onlyValid: MutableState<Boolean>,
) {
    EmptyState(
        icon = Icons.Default.SearchOff,
        title = "无符合条件的记录",
        message = "可修改搜索词或关闭“只看有效报价”。",
        actionLabel = "清除筛选",
        onAction = {
            query.value = ""
            onlyValid.value = false
        },
    )
}
