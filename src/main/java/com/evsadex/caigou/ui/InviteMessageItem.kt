/*
 * Lazy list item that shows the message state's current text as a footnote with the default
 * colouring.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class InviteMessageItem(private val msg: MutableState<String?>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Footnote(msg.value)
    }
}
