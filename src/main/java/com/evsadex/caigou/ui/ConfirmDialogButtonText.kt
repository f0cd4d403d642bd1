/*
 * Shows a confirm button's label in red, placed inside a button's row content.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 确认按钮文字（红色） */
@Composable
internal fun RowScope.ConfirmDialogButtonText(confirm: String) {
    Text(confirm, color = red)
}
