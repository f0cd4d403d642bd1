/*
 * Builds the team-sync block of a lazy list. It has an auto-share switch bound to the team flag, a
 * manual sync row that launches syncManual on the caller's scope, and notes for status and the
 * last error. A last row counts teammates' records. team.syncing drives both the spinner and
 * whether a tap starts anything.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evsadex.caigou.TeamInfo
import com.evsadex.caigou.TeamStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.TeamSyncItem(t: TeamInfo, team: TeamStore, cs: CoroutineScope) {
    Spacer(Modifier.height(8.dp))
    Group {
        SwitchRow("自动共享我的新询价台账", t.autoShare, onCheckedChange = team::setAutoShare)
        RowItem(
            title = "立即同步",
            titleColor = MaterialTheme.colorScheme.primary,
            leading = { Chevron() },
            trailing = if (team.syncing) ({
                CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
            }) else null,
            onClick = { if (!team.syncing) cs.launch { syncManual(team) } },
        )
        // Empty status or lastError strings hide their notes rather than showing a blank line.
        if (team.status.isNotEmpty()) GroupNote(team.status)
        if (t.lastError.isNotEmpty()) GroupNote("上次出错：${t.lastError}", color = Red)
        RowItem("队友的记录", null, "${team.log.size} 条")
    }
    Footnote("打开 App 时、改动记录 2 秒后、每 5 分钟自动同步。询价话术不共享。队友（包括浏览器扩展）的记录在“台账 → 队友”中查看，只读。")
}
