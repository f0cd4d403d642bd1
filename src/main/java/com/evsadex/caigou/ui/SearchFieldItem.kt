/*
 * Builds the search header for a lazy list: a single-line text field that edits the shared query
 * state, plus a scope switch when the team store has info. Both controls write straight into the
 * state objects passed in, so any composable reading those states recomposes with the new filter.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evsadex.caigou.TeamStore

@Composable
internal fun LazyItemScope.SearchFieldItem(
    query: MutableState<String>,
    team: TeamStore,
    scope: MutableIntState,
) {
    // The field has no local copy of the text. It shows query.value, and onValueChange writes each
    // edit back, so the shown value changes only through that state.
    OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = 16.dp,
                vertical = 4.dp,
            ),
        placeholder = { Text("搜索 品名/品牌/规格/供应商/备注") },
        leadingIcon = { Icon(Icons.Default.Search, null) },
        trailingIcon = {
            ClearQueryButton(query)
        },
        singleLine = true,
        shape = RoundedCornerShape(28.dp),
    )
    // The public/team switch is only shown once a team is joined
    if (team.info != null) {
        // When team info is null this row is skipped, and the scope value is left as it was rather
        // than reset here.
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = 16.dp,
                    vertical = 8.dp,
                ),
        ) { ScopeSegmentedButtons(scope) }
    }
}
