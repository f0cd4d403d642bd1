/*
 * Draws a two-option segmented control bound to an integer scope state. Index 0 selects the first
 * button and index 1 the second.
 */
package com.evsadex.caigou.ui

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
internal fun SingleChoiceSegmentedButtonRowScope.ScopeSegmentedButtons(
    scope: MutableIntState,
) {
    // itemShape(index, 2) shapes each button as the first or last of two. A scope value other than
    // 0 or 1 leaves both buttons unselected.
    SegmentedButton(
        selected = scope.intValue == 0,
        onClick = { scope.intValue = 0 },
        shape = SegmentedButtonDefaults.itemShape(0, 2),
        label = { Text("公开") },
    )
    SegmentedButton(
        selected = scope.intValue == 1,
        onClick = { scope.intValue = 1 },
        shape = SegmentedButtonDefaults.itemShape(1, 2),
        label = { Text("小组") },
    )
}
