/*
 * Renders a list of events as cards with inset dividers between them, capped at the first 30
 * events.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evsadex.caigou.core.WatchEvent

@Composable
internal fun ColumnScope.EventListGroupContent(evs: List<WatchEvent>) {
    // A divider goes before every card but the first, so 3 events give card, divider, card,
    // divider, card, while 40 events show only 30.
    evs.take(30).forEachIndexed { i, e -> if (i > 0) HorizontalDivider(Modifier.padding(horizontal = 16.dp)); ChangeCard(e, false) }
}
