/*
 * Returns a Compose lambda for a record's main rows inside a column: model, company and time
 * always, plus two QQ rows only when a QQ number exists.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.evsadex.caigou.AppState
import com.evsadex.caigou.core.Record

internal fun TeamRecordPrimaryRows(r: Record): @Composable (ColumnScope) -> Unit = {
        RowItem("型号", value = r.pn)
        RowItem("公司", value = r.company.ifEmpty { "未识别" })
        if (r.qq.isNotEmpty()) {
            // Only a qqType of "enterprise" counts as enterprise; any other value, including
            // empty, is treated as personal.
            RowItem("QQ", value = "${r.qq}（${if (r.qqType == "enterprise") "企业 QQ" else "个人 QQ"}）")
            RowItem(
                if (r.qqType == "enterprise") "打开 QQ 会话" else "打开 QQ 资料卡",
                valueColor = MaterialTheme.colorScheme.primary,
                trailing = { Icon(Icons.Default.KeyboardArrowRight, contentDescription = null) },
                onClick = {
                    AppState.copy(if (r.qqType == "enterprise" && AppState.copyTemplate) AppState.fillTemplate(r.pn) else r.qq)
                    AppState.openQQ(r.qq, r.qqType == "enterprise")
                }
            )
        }
        RowItem("时间", value = fmtDateTime(r.time))
}
