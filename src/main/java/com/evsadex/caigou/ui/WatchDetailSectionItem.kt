/*
 * Shows the heading above a watch's detail rows: "now (compared with start)" when w.single is
 * true, otherwise "per-store stock / lowest price (compared with start)".
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.evsadex.caigou.core.Watch

internal class WatchDetailSectionItem(val w: Watch) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionTitle(
            if (w.single) "现在（和起点比）"
            else "各商城：库存 / 最低价（和起点比）"
        )
    }
}
