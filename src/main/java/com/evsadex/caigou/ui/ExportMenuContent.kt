/*
 * Fills the records screen's overflow menu with a filter toggle, a CSV export and a clear-all
 * request, all driven by MutableState objects passed in by the caller. Each item closes the menu
 * by writing false to menu. The clear item only raises confirmClear and deletes nothing itself.
 */
package com.evsadex.caigou.ui

import android.content.Context
import android.content.Intent

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.core.content.FileProvider

import com.evsadex.caigou.RecordStore

class ExportMenuContent(private val onlyValid: MutableState<Boolean>, private val records: RecordStore, private val query: MutableState<String>, private val ctx: Context, private val menu: MutableState<Boolean>, private val confirmClear: MutableState<Boolean>) {
    @Composable
    fun ColumnScope.Content() {
        // Flips the filter flag and closes the menu; the trailing checkbox reads the same state,
        // so it shows the new value.
        DropdownMenuItem(text = { Text("只看有效") }, onClick = remember(onlyValid) {
            {
                onlyValid.value = !onlyValid.value
                menu.value = false
            }
        }, leadingIcon = { Icon(Icons.Default.FilterList, null) }, trailingIcon = { OnlyValidCheckbox(onlyValid).Content() })
        DropdownMenuItem(text = { Text("导出报价台账") }, onClick = remember(records, onlyValid, query, ctx) {
            {
                exportRecords(records, ctx, menu, onlyValid, query)
            }
        }, leadingIcon = { Icon(Icons.Default.FileDownload, null) })
        DropdownMenuItem(text = { Text("清除全部记录") }, onClick = remember { { menu.value = false; confirmClear.value = true } }, leadingIcon = { Icon(Icons.Default.DeleteForever, null) })
    }

    private fun exportRecords(
        records: RecordStore,
        ctx: Context,
        menu: MutableState<Boolean>,
        onlyValid: MutableState<Boolean>,
        query: MutableState<String>,
    ) {
        menu.value = false
        // Keeps only the items that matches accepts under the current filter flag and query
        // values.
        val list = records.items.filter { matches(onlyValid, query, it) }
        val file = records.exportCSV(list)
        // The authority must equal one declared by a FileProvider in the manifest, and the file
        // must lie under its configured paths, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)
        // The read-grant flag lets whichever app is chosen open the content URI.
        val intent = Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(Intent.createChooser(intent, "导出询价台账"))
    }
}
