package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextOverflow

import com.evsadex.caigou.TeamInvite
import com.evsadex.caigou.TeamStore

import kotlinx.coroutines.CoroutineScope

/**
 * Renders one invite row for the given index; the state holders are handed to the actions so they
 * can report messages, errors and loading state and replace the list.
 */
@Suppress("unused")
private class TeamInviteItem(
    private val items: List<TeamInvite>,
    private val store: TeamStore,
    private val scope: CoroutineScope,
    private val msgState: MutableState<String>,
    private val errorState: MutableState<String>,
    private val loadingState: MutableState<Boolean>,
    private val itemsState: MutableState<List<TeamInvite>>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must be within items, otherwise the list lookup throws.
        val v = items[index]
        ListItem(
            headlineContent = { TeamInviteHeadline(v) },
            supportingContent = { TeamInviteSupporting(v) },
            trailingContent = {
                // Actions are only offered for invites that are still unused and not revoked
                if (v.usedBy.isEmpty() && !v.revoked) {
                    Row {
                        // Keyed on store and v so the click handler is rebuilt only when either
                        // changes; msgState is the same holder across recompositions and is not a
                        // key.
                        TextButton(remember(store, v) { firstInviteAction(store, v, msgState) }) {
                            Text("复制", maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // The state holders are left out of the keys for the same reason; only
                        // scope, store or v changing rebuilds the handler.
                        TextButton(remember(scope, store, v) { secondInviteAction(scope, store, v, errorState, msgState, loadingState, itemsState) }) {
                            Text("撤销", color = MaterialTheme.colorScheme.error, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            },
        )
        // Drawn after every row, including the last.
        HorizontalDivider()
    }
}
