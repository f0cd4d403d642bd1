/*
 * Returns a Compose back button for a top bar; a tap pops the given NavStack, and the icon has a
 * content description.
 */
package com.evsadex.caigou.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal fun TeamRecordNavIcon(nav: NavStack): @Composable () -> Unit = {
        IconButton(onClick = { nav.pop() }) {
            Icon(Icons.Default.ArrowBack, contentDescription = "返回")
        }
}
