/*
 * Shows a switch for copying the quote template and, while it is on, a 2-to-5-line editor. Each
 * edit goes both to the caller's template state and to AppState.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evsadex.caigou.AppState

/** 话术模板 Group —— 复制开关 + 多行输入 */
@Composable
internal fun ColumnScope.TemplateGroupContent(
    template: MutableState<String>
) {
    val copyTemplate = AppState.copyTemplate
    SwitchRow("QQ 询价时自动复制话术",
        copyTemplate,
        onCheckedChange = { AppState.changeCopyTemplate(it) })
    // Turning the switch off only hides the editor; the template text is left as it is.
    if (AppState.copyTemplate) {
        OutlinedTextField(
            value = template.value,
            onValueChange = remember { { v: String -> template.value = v; AppState.changeTemplate(v) } },
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
            label = { Text("话术模板（{型号} 替换为当前型号）") }, maxLines = 5, minLines = 2,
        )
    }
}
