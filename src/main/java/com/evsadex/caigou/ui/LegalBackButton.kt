package com.evsadex.caigou.ui

import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.runtime.Composable

@Composable
internal fun LegalBackButton(nav: NavStack) {
    androidx.compose.material3.IconButton(onClick = { nav.pop() }) {
        // The auto-mirrored icon flips to point backwards in right-to-left layouts.
        androidx.compose.material3.Icon(
            androidx.compose.material.icons.Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "返回", tint = Ink,
        )
    }
}
