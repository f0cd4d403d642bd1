/*
 * Renders one list item: a group of per-site summary rows in store order, separated by dividers,
 * each pushing its detail route onto the nav stack. A footnote below states the price basis.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evsadex.caigou.core.Fmt
import com.evsadex.caigou.core.SourceView
import com.evsadex.caigou.web.SourcesStore

/** 各网站概要卡片：分组列出每个网站的概要行，站与站之间加分隔线，
 *  点击整行进入该站详情页；组下附含税单价说明（数量 > 1 时注明阶梯价，指定品牌时注明品牌）。 */
@Composable
fun LazyItemScope.SourceSiteItem(store: SourcesStore, v: Map<String, SourceView?>, best: String?, nav: NavStack) {
    Group {
        store.sites.forEachIndexed { idx, site ->
            if (idx > 0) HorizontalDivider(Modifier.padding(horizontal = 16.dp))
            val view = v[site]
            val loadingNow = site in store.loading
            val isBest = site == best
            // Keying remember on nav and site keeps the same click lambda across recompositions;
            // it pushes "site:<name>".
            val onClick = remember(nav, site) { { nav.push("site:$site") } }
            SiteSummaryRow(site, view, loading = loadingNow, best = isBest, open = onClick)
        }
    }
    Footnote(buildString {
        append("含税单价")
        // A quantity of 1 adds nothing, while qty 10 adds the tier-price note with the count
        // formatted by Fmt.n.
        if (store.qty > 1) append("，按 ${Fmt.n(store.qty.toDouble())} 个的阶梯价")
        if (store.brand.isNotEmpty()) append("，只看 ${store.brand} 品牌")
    })
}
