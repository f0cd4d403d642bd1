/*
 * Draws a checkbox that mirrors the filter flag; a null onCheckedChange leaves clicks to the
 * enclosing menu item.
 */
package com.evsadex.caigou.ui

import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class OnlyValidCheckbox(private val onlyValid: MutableState<Boolean>) {
    @Composable
    fun Content() {
        Checkbox(checked = onlyValid.value, onCheckedChange = null)
    }
}
