/*
 * Shows a close icon button in the search field's trailing slot and wipes the shared query state
 * to an empty string when tapped.
 */
package com.evsadex.caigou.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ClearQueryButton(
    query: MutableState<String>,
) {
    // A blank query renders nothing, so the slot stays empty.
    if (query.value.isNotEmpty()) {
        IconButton(onClick = {
            query.value = ""
        }) {
            Icon(imageVector = Icons.Default.Close, contentDescription = "清空")
        }
    }
}
