/*
 * Builds the scrolling body of the watch list's pull-to-refresh box from a WatchStore, a filter
 * state and the watches in shown, and passes taps to a NavStack.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evsadex.caigou.WatchStore
import com.evsadex.caigou.core.Watch

/**
 * WatchList 下拉刷新 Box 的内容。
 *
 * 一个 [LazyColumn]：空状态时只给一个空提示；否则按顺序给出头部 / 运行中 /
 * 操作区 / 过滤空提示、各条监控行、尾部，有记录时再给出记录标题和记录分组。
 * 每行 `key = watch.id` 稳定身份；`contentType` 统一。每条行的点击回调由
 * [remember] 按 nav 和那条 watch 缓存。
 */
@Composable
internal fun BoxScope.WatchListBoxContent(
    store: WatchStore,
    filter: MutableIntState,
    shown: List<Watch>,
    nav: NavStack,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        // An empty store gets only the empty hint. A non-empty store with nothing in shown still
        // gets the header, actions and footer around that same hint.
        if (store.list.isEmpty()) {
            item { WatchListEmpty() }
        } else {
            item { WatchListHeader(store, filter) }
            // Reading this into a local lets the null check smart-cast, so the item lambda gets a
            // non-null value.
            val running = store.running
            if (running != null) {
                item { RunningWatch(running) }
            }
            item { WatchListActions(store) }
            if (shown.isEmpty()) {
                item { WatchListEmpty() }
            }
            // Keys must be unique, or LazyColumn throws. They also keep each row's remembered
            // state tied to its watch when shown reorders.
            items(
                shown.size,
                key = { shown[it].id },
                contentType = NullContentType,
            ) { idx ->
                val w = shown[idx]
                // Keyed on nav and w, so WatchRow gets the same lambda across recompositions until
                // either changes.
                val onClick = remember(nav, w) { watchAction(nav, w) }
                WatchRow(w, onClick)
            }
            item { WatchListFooter(nav) }
            // The events section depends only on store events, not on the filter or shown.
            if (store.events.isNotEmpty()) {
                item { WatchListEventsHeader() }
                item { Group { WatchGroupContent(store, nav) } }
            }
        }
    }
}
