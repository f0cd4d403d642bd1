/*
 * Draws a row holding an optional clear icon and a search button, driven by a query state and a
 * callback that the caller supplies. The row reads query.value while composing, so any write to
 * that shared MutableState recomposes the row and shows or hides the clear icon.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * canSearch is a plain Boolean fixed at construction, so the button's enabled state changes only
 * when the caller builds the row with a new value.
 */
internal class SourcesScreenSearchRow(
    private val go: () -> Unit,
    private val canSearch: Boolean,
    private val query: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clear button is only shown while there is query text.
            if (query.value.length > 0) {
                // Writing the empty string into the shared state recomposes the row and removes
                // this icon.
                IconButton(
                    onClick = {
                        query.value = ""
                    }
                ) {
                    Icon(Icons.Default.Clear, contentDescription = null)
                }
            }
            // The click only calls go and never passes the query, so the search has to read its
            // text from elsewhere.
            Button(
                onClick = { go() },
                modifier = Modifier.padding(end = 6.dp).height(40.dp),
                enabled = canSearch,
                contentPadding = PaddingValues(horizontal = 16.dp)
            ) {
                Icon(Icons.Default.Search, contentDescription = null)
            }
        }
    }
}
