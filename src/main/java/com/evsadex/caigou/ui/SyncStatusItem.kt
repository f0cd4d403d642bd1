/*
 * Shows one centered line of sync status as a lazy list item, with the text picked from the sync
 * store's fields.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.evsadex.caigou.SyncStore

@Composable
internal fun LazyItemScope.SyncStatusItem(
    sync: SyncStore,
) {
    // Branches are checked in order, so an active sync hides any stored error, and an error hides
    // the last sync time. For example, syncing false, an empty lastError and lastSync 0.0 fall
    // through to the else text.
    val text = when {
        sync.syncing -> "正在同步…"
        sync.lastError.isNotEmpty() -> "同步失败 · ${sync.lastError}"
        sync.lastSync > 0.0 -> "已同步 · ${agoText(sync.lastSync)}"
        else -> "下拉同步"
    }
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        textAlign = TextAlign.Center,
    )
}
