/*
 * Defines the bottom tabs. Each tab pairs a key and label with an outlined icon and a filled icon.
 */
package com.evsadex.caigou.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CompareArrows
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.automirrored.outlined.CompareArrows
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * key must match an entry in Nav.stacks, because Nav.of uses getValue and throws on an unknown
 * key.
 */
internal data class TabDef(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val selectedIcon: ImageVector,
)

/** 底部 tab：key 与 Nav.stacks 一致。 */
internal val tabs = listOf(
    TabDef("ic", "IC 交易网", Icons.Outlined.Memory, Icons.Filled.Memory),
    TabDef("sources", "比价", Icons.AutoMirrored.Outlined.CompareArrows, Icons.AutoMirrored.Filled.CompareArrows),
    TabDef("records", "台账", Icons.AutoMirrored.Outlined.ReceiptLong, Icons.AutoMirrored.Filled.ReceiptLong),
    TabDef("watch", "监控", Icons.Outlined.Visibility, Icons.Filled.Visibility),
    TabDef("me", "我的", Icons.Outlined.Person, Icons.Filled.Person),
)
