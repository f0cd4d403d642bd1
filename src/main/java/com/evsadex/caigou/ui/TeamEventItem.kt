/*
 * Draws one team-event row: it picks a tint from the event's action, shows the headline and any
 * supporting detail, then adds a divider.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.evsadex.caigou.TeamEvent

internal class TeamEventItem(
    private val items: List<TeamEvent>,
    private val actions: Map<String, Any>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val event = items[index]
        val action = event.action
        // Matching is exact: "kick" gets red, while an unlisted or differently cased action such
        // as "Join" falls to the fixed colour literal.
        val tint = when (action) {
            "join", "add" -> green
            "leave", "kick", "delete" -> red
            else -> Color(0xFF1E88E5)
        }
        ListItem(
            {
                EventHeadline(event, actions, tint)
            },
            supportingContent =
                detail(event)?.let {
                    {
                        EventSupporting(it)
                    }
                },
        )
        HorizontalDivider()
    }
}
