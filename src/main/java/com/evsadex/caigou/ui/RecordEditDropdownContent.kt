/*
 * Shows the record's goods as a read-only field that anchors a dropdown of Record.goodsOptions.
 * Choosing an option writes a copy of r with that goods into d and closes the menu, whose open
 * state lives in goodsMenu.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.evsadex.caigou.core.Record

@OptIn(ExperimentalMaterial3Api::class)
class RecordEditDropdownContent(private val r: Record, private val goodsMenu: MutableState<Boolean>, private val d: MutableState<Record>) {
    @Composable
    fun ExposedDropdownMenuBoxScope.Content() {
        // Typed input is discarded, so the value changes only through a menu choice;
        // PrimaryNotEditable marks the field as a non-editable anchor for the dropdown.
        OutlinedTextField(value = r.goods, onValueChange = { }, modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable), readOnly = true, label = { Text("商品") }, trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(goodsMenu.value) })
        ExposedDropdownMenu(expanded = goodsMenu.value, onDismissRequest = { goodsMenu.value = false }) {
            Record.goodsOptions.forEach { opt -> DropdownMenuItem(text = { Text(opt) }, onClick = { d.value = r.copy(goods = opt); goodsMenu.value = false }) }
        }
    }
}
