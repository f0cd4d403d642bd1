/*
 * Shows one refresh icon button whose enabled state comes from the store's loading collection
 * being empty.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.evsadex.caigou.web.SourcesStore

// Top bar action: reloads the current page, disabled while a load is in progress.
internal class SourcesScreenTopBarAction(private val store: SourcesStore) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        IconButton(
            onClick = {
                store.search(store.pn, true)
            },
            enabled = store.loading.isEmpty()
        ) {
            Icon(Icons.Default.Refresh, contentDescription = null)
        }
    }
}
