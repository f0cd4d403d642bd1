/*
 * Shows a red reset row. A tap sets the caller's confirmation flag only when busy is false, and
 * never resets anything directly.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.ResetSyncItem(
    busy: MutableState<Boolean>, confirmResetJoin: MutableState<Boolean>,
) {
    RowItem(
        title = "重置并由本机开启同步",
        titleColor = Red,
        onClick = { if (!busy.value) confirmResetJoin.value = true },
    )
}
