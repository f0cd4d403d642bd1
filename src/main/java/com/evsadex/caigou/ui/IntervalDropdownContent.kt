/*
 * Fills one watch's interval menu: first an entry that saves 0 and is labelled with the store's
 * current minutes, then one entry per value in WatchStore.intervals. Each entry saves through
 * setWatchMinutes and then closes the menu by clearing intervalMenu.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.evsadex.caigou.WatchStore

@Composable
internal fun ColumnScope.IntervalDropdownContent(store: WatchStore, id: String, intervalMenu: MutableState<Boolean>) {
    // 0 means the watch falls back to the store's default interval
    DropdownMenuItem(
        text = { Text("默认（" + intervalText(store.minutes) + "）") },
        onClick = {
            store.setWatchMinutes(
                id,
                0
            );intervalMenu.value = false
        },
    )
    // Each option saves its own minutes value and is labelled by intervalText, the same formatter
    // the first entry uses.
    WatchStore.intervals.forEach { m ->
        DropdownMenuItem(
            text = { Text(intervalText(m)) },
            onClick = {
                store.setWatchMinutes(id, m);intervalMenu.value = false
            },
        )
    }
}
