/*
 * Draws the recent-searches heading, with a clear button as its action.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.evsadex.caigou.web.SourcesStore

@Composable
/** 最近搜索 */
internal fun LazyItemScope.RecentSection(
    store: SourcesStore,
) {
    SectionTitle("最近搜索") { RecentClearButton(store) }
}
