package com.evsadex.caigou.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file, so no other file can use it.
 */
private data class TabDef(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val selected: ImageVector,
)
