/*
 * Builds the search header: a keyword field, a digits-only quantity field and a row of mall toggle
 * chips, followed by a footnote. Keyword edits flow out through onQueryChange, while the caller
 * decides canSearch and supplies go. Each quantity edit goes two ways: the filtered text goes back
 * to the caller, and the parsed number goes into store.qty.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.evsadex.caigou.web.SourcesStore

@OptIn(ExperimentalLayoutApi::class)
@Composable
/** 关键词搜索 + 需求数量输入（影响阶梯计价）。 */
internal fun LazyItemScope.SourcesSearchItem(
    query: String,
    onQueryChange: (String) -> Unit,
    qtyText: String,
    onQtyTextChange: (String) -> Unit,
    canSearch: Boolean,
    go: () -> Unit,
    keyboard: SoftwareKeyboardController?,
    focus: FocusManager,
    store: SourcesStore,
) {
    // Horizontal padding is 16dp, with no vertical padding.
    Column(Modifier.padding(16.dp, 0.dp)) {
        // The trailing button searches when canSearch is true and otherwise clears the query. It
        // is disabled only when there is nothing to search or clear. The IME Search key only
        // searches, and only when canSearch is true.
        OutlinedTextField(
            value = query, onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("关键词（用 + 与）或 实际供应商ID（带-）") },
            leadingIcon = { Icon(Icons.Filled.Search, null) },
            trailingIcon = {
                IconButton(
                    onClick = { if (canSearch) go() else onQueryChange("") },
                    enabled = canSearch || query.isNotEmpty(),
                ) { Icon(Icons.Filled.Search, "搜索") }
            },
            singleLine = true,
            shape = RoundedCornerShape(28.dp),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Search,
            ),
            keyboardActions = KeyboardActions(onSearch = { if (canSearch) go() }),
        )
        Spacer(Modifier.height(8.dp))
        // Non-digits are stripped before both updates, so pasting "12a3" shows "123" and sets qty
        // to 123. Empty text, or digits too large for Int, make toIntOrNull return null, so qty
        // becomes 0. Done only hides the keyboard and clears focus.
        OutlinedTextField(
            value = qtyText,
            onValueChange = { s ->
                onQtyTextChange(s.filter { it.isDigit() })
                store.qty = s.filter { it.isDigit() }.toIntOrNull() ?: 0
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("（选填）需求数量，填写后按对应阶梯价计算单价") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { keyboard?.hide(); focus.clearFocus() }),
        )
        Spacer(Modifier.height(8.dp))
        val big = bigFont()
        // Each row holds at most 3 chips when bigFont is true, otherwise 5.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            maxItemsInEachRow = if (big) 3 else 5,
        ) {
            MallToggleChips()
        }
    }
    // Footnote sits outside the padded Column, so it does not get that Column's 16dp padding.
    Footnote("填写需求数量后按对应阶梯价计算单价。轻点商城名称可开启或关闭。")
}
