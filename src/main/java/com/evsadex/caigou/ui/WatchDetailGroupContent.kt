/*
 * Shows a watch's schedule rows: its daily check times when it has any, then the check interval
 * row, which opens a dropdown to change the interval. intervalMenu is the shared open flag:
 * tapping the row sets it, and dismissing the menu or picking an option clears it.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.evsadex.caigou.WatchStore
import com.evsadex.caigou.core.Watch

@Composable
internal fun ColumnScope.WatchDetailGroupContent(watch: Watch, store: WatchStore, intervalMenu: MutableState<Boolean>, id: String) {
    if (watch.times.isNotEmpty()) RowItem("检查时间", value = "每天 " + watch.times.joinToString("、"))
    // A stored 0 shows the default label wrapped around the store's current minutes; any other
    // value is formatted as the watch's own interval.
    val intervalValueText =
        if (watch.minutes == 0) "默认（" + intervalText(store.minutes) + "）" else intervalText(watch.minutes)

    // Box wraps both the row and the menu, so the menu is laid out relative to the interval row.
    Box {
        RowItem(
            "检查间隔",
            value = intervalValueText,
            onClick = { intervalMenu.value = true }
        )

        DropdownMenu(
            expanded = intervalMenu.value,
            onDismissRequest = { intervalMenu.value = false },
        ) {
            IntervalDropdownContent(store, id, intervalMenu)
        }
    }
}
