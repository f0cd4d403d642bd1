/*
 * Wraps a navigation stack as a composable function that draws a back-arrow icon button, which
 * pops the stack when clicked.
 */
package com.evsadex.caigou.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class TeamBackButton(private val nav: NavStack) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The click lambda is remembered per nav, so recompositions reuse it until a different
        // stack is passed.
        IconButton(remember(nav) { { nav.pop() } }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
    }
}
