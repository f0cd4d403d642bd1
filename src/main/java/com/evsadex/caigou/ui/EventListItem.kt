/*
 * Places the event list content inside Group, as a single item of a lazy list.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.evsadex.caigou.core.WatchEvent

@Composable
internal fun LazyItemScope.EventListItem(evs: List<WatchEvent>) {
    Group { EventListGroupContent(evs) }
}
