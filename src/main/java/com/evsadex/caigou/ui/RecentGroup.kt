/*
 * Renders the stored recent searches as one lazy-list item, with every entry placed inside a
 * Group.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.evsadex.caigou.web.SourcesStore

@Composable
/** 最近搜索卡片 */
internal fun LazyItemScope.RecentGroup(
    store: SourcesStore,
    go: () -> Unit,
    onQueryChange: (String) -> Unit,
) {
    Group {
        RecentItems(store, go, onQueryChange)
    }
}
