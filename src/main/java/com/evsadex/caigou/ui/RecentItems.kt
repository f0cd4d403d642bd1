/*
 * Lists each stored recent search as a row. A tap first passes that keyword to onQueryChange, then
 * calls go.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.evsadex.caigou.web.SourcesStore

/** 最近搜索列表项：点按回填关键词并搜索。 */
@Composable
internal fun ColumnScope.RecentItems(
    store: SourcesStore,
    go: () -> Unit,
    onQueryChange: (String) -> Unit,
) {
    // On tap, onQueryChange runs before go, so go is called only after the restored keyword has
    // been handed back.
    store.recent.forEach { s ->
        RowItem(
            title = s,
            leading = { Icon(Icons.Filled.Search, null) },
            onClick = { onQueryChange(s); go() },
        )
    }
}
