/*
 * Returns a Compose lambda that lays out a record's detail rows inside a column, skipping
 * quantity, batch and note when they are empty.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.evsadex.caigou.core.Record

internal fun TeamRecordDetailRows(r: Record): @Composable (ColumnScope) -> Unit = {
        RowItem("价格", value = if (r.price.isEmpty()) "未报价" else "¥${r.price} ${r.tax}")
        if (r.qty.isNotEmpty()) RowItem("数量", value = r.qty)
        if (r.batch.isNotEmpty()) RowItem("批次", value = r.batch)
        RowItem("货品", value = r.goods)
        RowItem("货期", value = r.lead)
        if (r.note.isNotEmpty()) RowItem("备注", r.note)
}
