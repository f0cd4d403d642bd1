/*
 * Back arrow icon button that calls pop() on the given NavStack when tapped, tinted Ink, with a
 * spoken label for accessibility.
 */
package com.evsadex.caigou.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun LegalBackButton(nav: NavStack) {
    IconButton(onClick = { nav.pop() }) {
        Icon(
            Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "返回", tint = Ink,
        )
    }
}
