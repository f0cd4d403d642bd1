/*
 * Refresh icon button for a row slot, such as a top bar's actions. Tapping it launches loadInvites
 * in the caller's coroutine scope and hands over the store along with the shared loading, items
 * and error states, so the screen sees the results through those states.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evsadex.caigou.TeamInvite
import com.evsadex.caigou.TeamStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class InvitesRefreshAction(
    private val scope: CoroutineScope,
    private val store: TeamStore,
    private val loading: MutableState<Boolean>,
    private val items: MutableState<List<TeamInvite>>,
    private val error: MutableState<String>,
) {
    @Composable
    operator fun RowScope.invoke() {
        IconButton({
            // Each tap starts its own coroutine, and the click handler returns at once.
            scope.launch {
                loadInvites(
                    store,
                    loading,
                    items,
                    error,
                )
            }
        }) {
            Icon(Icons.Filled.Refresh, null)
        }
    }
}
