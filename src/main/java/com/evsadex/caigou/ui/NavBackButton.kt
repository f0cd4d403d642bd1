/*
 * Back-arrow icon button that pops the given NavStack when tapped; the auto-mirrored icon flips in
 * right-to-left layouts.
 */
package com.evsadex.caigou.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

private class NavBackButton(private val nav: NavStack) {
    @Composable
    operator fun invoke() {
        // pop runs directly inside the click handler.
        IconButton({ nav.pop() }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
        }
    }
}
