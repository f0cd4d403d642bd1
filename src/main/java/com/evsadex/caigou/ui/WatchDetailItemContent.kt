/*
 * Renders a watch's detail group as one lazy item, then a footnote chosen by isSup.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.evsadex.caigou.WatchStore
import com.evsadex.caigou.core.Watch

@Composable
internal fun LazyItemScope.WatchDetailItemContent(watch: Watch, store: WatchStore, intervalMenu: MutableState<Boolean>, id: String) {
    Group { WatchDetailGroupContent(watch, store, intervalMenu, id) }
    // The isSup note says supplier stock is checked by the browser extension at these times; the
    // other says the extension and the phone share the interval.
    Footnote(if (watch.isSup) "供应商库存由浏览器扩展按这个时间检查。" else "浏览器扩展和手机都按这个间隔检查；“每天定时”只能在浏览器扩展里设。")
}
