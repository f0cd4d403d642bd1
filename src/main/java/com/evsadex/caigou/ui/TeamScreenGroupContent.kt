package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evsadex.caigou.TeamInfo
import com.evsadex.caigou.TeamStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 已在团队：撤回 / 退出解散 */
internal fun TeamScreenGroupContent(
    cs: CoroutineScope,
    team: TeamStore,
    t: TeamInfo,
    confirmLeave: MutableState<Boolean>
): @Composable ColumnScope.() -> Unit = {
    RowItem(
        title = "撤回我共享的全部记录",
        onClick = { cs.launch { recallTeam(team) } },
        titleColor = MaterialTheme.colorScheme.primary
    )
    val leaveLabel = if (t.role == "owner") "解散团队" else "退出团队"
    RowItem(
        title = leaveLabel,
        onClick = { confirmLeave.value = true },
        titleColor = red
    )
}
