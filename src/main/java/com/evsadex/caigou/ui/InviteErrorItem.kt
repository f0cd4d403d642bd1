/*
 * Lazy list item that shows the error state's current text as a red footnote and recomposes when
 * that state changes.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class InviteErrorItem(private val error: MutableState<String?>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Footnote(error.value, red)
    }
}
