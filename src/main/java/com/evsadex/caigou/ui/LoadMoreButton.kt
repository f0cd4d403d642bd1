/*
 * Full-width text button, placed as a lazy list item, that runs loadMore for team events. Each tap
 * launches loadMore in the given scope with the store and the shared loading, items, more and
 * error states, so any results and the more flag reach the list through those states.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.evsadex.caigou.TeamEvent
import com.evsadex.caigou.TeamStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LoadMoreButton(
    private val scope: CoroutineScope,
    private val store: TeamStore,
    private val loading: MutableState<Boolean>,
    private val items: MutableState<List<TeamEvent>>,
    private val more: MutableState<Boolean>,
    private val error: MutableState<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        TextButton({
            // Each tap launches a separate coroutine and returns immediately.
            scope.launch {
                loadMore(
                    store,
                    loading,
                    items,
                    more,
                    error,
                )
            }
        }, modifier = Modifier.fillMaxWidth()) {
            Text("加载更多")
        }
    }
}
