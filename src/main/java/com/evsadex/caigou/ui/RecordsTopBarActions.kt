/*
 * Places an overflow icon in the top bar that opens a dropdown holding ExportMenuContent. Both
 * share the menu flag: the icon sets it true, and either dismissal or any menu item sets it false.
 */
package com.evsadex.caigou.ui

import android.content.Context

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.evsadex.caigou.RecordStore

class RecordsTopBarActions(private val menu: MutableState<Boolean>, private val onlyValid: MutableState<Boolean>, private val records: RecordStore, private val query: MutableState<String>, private val ctx: Context, private val confirmClear: MutableState<Boolean>) {
    @Composable
    fun RowScope.Content() {
        IconButton(onClick = remember { { menu.value = true } }) {
            Icon(Icons.Default.MoreVert, "更多")
        }
        DropdownMenu(expanded = menu.value, onDismissRequest = remember { { menu.value = false } }) {
            // Inside apply, both ExportMenuContent and the menu's ColumnScope are receivers, and
            // Content needs both because it is a member extension.
            ExportMenuContent(onlyValid, records, query, ctx, menu, confirmClear).apply { Content() }
        }
    }
}
