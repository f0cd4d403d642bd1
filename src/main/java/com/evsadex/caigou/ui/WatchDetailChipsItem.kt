/*
 * Renders one lazy-list item holding a row of action chips for a single watch. Which chips appear
 * depends on the watch's isSup and changed flags and on whether siteURL returns a URL. The check
 * and acknowledge chips pass a one-element list holding this item's id to the store. The site chip
 * sets AppState.sheet to a SheetItem built from the URL and a chosen site id.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evsadex.caigou.AppState
import com.evsadex.caigou.SheetItem
import com.evsadex.caigou.WatchStore
import com.evsadex.caigou.core.Watch

internal class WatchDetailChipsItem(val w: Watch, val store: WatchStore, val id: String) {
    /** 检查 / 已读确认 / 站内查看 三个操作按钮 */
    @Composable
    operator fun LazyItemScope.invoke() {
        // The horizontal scroll lets the chips run past a narrow screen edge on one line instead
        // of being clipped.
        Row(
            Modifier
                .padding(horizontal = 12.dp, vertical = 4.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Watches with isSup set never get a check chip.
            if (!w.isSup) {
                // This chip is disabled whenever store.running is non-null.
                AssistChip(
                    onClick = { store.check(listOf(id)) },
                    label = { Text("检查") },
                    leadingIcon = { Text("⟳", fontSize = 11.sp) },
                    enabled = store.running == null,
                )
            }
            // The acknowledge chip is shown only while w.changed is true.
            if (w.changed) {
                AssistChip(
                    onClick = { store.ack(listOf(id)) },
                    label = { Text("已读确认") },
                    leadingIcon = { Text("✓", fontSize = 10.sp) },
                )
            }
            // When siteURL returns null the chip is left out entirely, so the row may be empty.
            siteURL(w)?.let { u ->
                AssistChip(
                    onClick = {
                        // 单品用自己的商城，供应商固定 "ic"，其余取第一个商城（未设置时用已启用的商城）
                        val siteId = if (w.isItem) w.site else if (w.isSup) "ic" else
                            ((w.sites ?: WatchStore.enabledSites).firstOrNull() ?: "")
                        AppState.sheet = SheetItem(u, siteId)
                    },
                    label = { Text("站内查看") },
                    leadingIcon = { Text("↗", fontSize = 10.sp) },
                )
            }
        }
    }
}
