/*
 * Builds the multi-device sync settings group from SyncStore's syncing, status, pair, lastSync and
 * lastError values, and from four MutableState flags owned by the caller. Tapping a row either
 * sets a flag or starts work on the passed CoroutineScope. This section only ever sets pairing and
 * confirmReset to true. busy and syncMsg are set and cleared by the pair-change coroutine, and the
 * status row and the note below react to them.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evsadex.caigou.SyncStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 更换配对码：忙碌时忽略；否则清空提示并在后台更换，完成后写入结果提示。 */
private fun CoroutineScope.startPairChange(
    busy: MutableState<Boolean>, syncMsg: MutableState<String>, sync: SyncStore,
) {
    // A second tap while a change is running does nothing, so changePair never runs twice at once.
    if (busy.value) return
    // busy is set before launch, so a quick second tap already sees true. Clearing syncMsg hides
    // the old result note until the new one arrives.
    busy.value = true; syncMsg.value = ""
    launch {
        // A null result means success. Any other value is placed in the failure text.
        val err = sync.changePair()
        syncMsg.value = if (err == null) "已更换配对码 · 新设备请使用新配对码"
            else "更换失败 · $err"
        // Cleared after the message is written, so the spinner gives way to the status text
        // together with the note.
        busy.value = false
    }
}

/**
 * 多端同步分组：同步状态、输入 / 更换配对码、重置同步密钥与立即同步。
 * 状态由调用方持有，经参数传入。
 * `startPairChange` 由本节内部的“更换配对码”入口调用。
 */
@Composable
fun ColumnScope.MeScreenSyncSection(
    sync: SyncStore,
    cs: CoroutineScope,
    busy: MutableState<Boolean>,
    pairing: MutableState<Boolean>,
    syncMsg: MutableState<String>,
    confirmReset: MutableState<Boolean>,
) {
            RowItem(
                title = "多端同步",
                leading = { Icon(Icons.Rounded.Refresh, contentDescription = null) },
                trailing = {
                    if (sync.syncing || busy.value) {
                        // The spinner covers both a store sync and a pair change (busy), so the
                        // status text is hidden during either one.
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    } else when (sync.status) {
                        "ok" -> Text("已同步 · ${agoText(sync.lastSync)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        "pair" -> Text("待配对", color = Orange)
                        "error" -> Text("同步失败", color = Red)
                        else -> Text("未开启", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                },
            )
            // Example: with an empty pair this row shows. With a non-empty pair but status "pair",
            // it still shows, so the user can enter a code again.
            if (sync.pair.isEmpty() || sync.status == "pair") {
                RowItem(
                    title = "输入配对码",
                    sub = "在已同步的设备（浏览器扩展或另一部手机）上查看配对码",
                    titleColor = MaterialTheme.colorScheme.primary,
                    leading = { Icon(Icons.Rounded.Edit, contentDescription = null) },
                    onClick = { pairing.value = true },
                )
            }
            // This is the exact opposite of the condition above, so only one of the two appears:
            // the input row, or the code, change and reset rows.
            if (sync.pair.isNotEmpty() && sync.status != "pair") {
                InfoRow("配对码", sync.pair, copy = true)
                RowItem(
                    title = "更换配对码",
                    sub = "旧配对码作废，已同步的设备不受影响",
                    titleColor = MaterialTheme.colorScheme.primary,
                    onClick = { cs.startPairChange(busy, syncMsg, sync) },
                )
                RowItem(
                    title = "重置同步密钥",
                    sub = "清空云端同步数据，其他设备需重新配对",
                    titleColor = Red,
                    onClick = { confirmReset.value = true },
                )
            }
            // Only sync.syncing is checked, not busy, so a manual sync can still start while a
            // pair change is running.
            RowItem(
                title = "立即同步",
                titleColor = MaterialTheme.colorScheme.primary,
                onClick = { if (!sync.syncing) cs.launch { sync.run() } },
            )
            // The pair-change result stays visible until the next change clears it.
            if (syncMsg.value.isNotEmpty()) GroupNote(syncMsg.value)
            if (sync.lastError.isNotEmpty()) {
                // Errors while status is "pair" use Orange, matching the "待配对" label. All other
                // errors use Red.
                GroupNote(sync.lastError, color = if (sync.status == "pair") Orange else Red)
            }
}
