package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evsadex.caigou.TeamInfo
import com.evsadex.caigou.TeamStore
import kotlinx.coroutines.CoroutineScope

/** 已在团队：撤回 / 退出解散 */
internal fun TeamScreenItemContent(
    cs: CoroutineScope,
    team: TeamStore,
    t: TeamInfo,
    confirmLeave: MutableState<Boolean>,
    error: MutableState<String>
): @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(8.dp))
    Group(content = TeamScreenGroupContent(cs, team, t, confirmLeave))
    if (error.value.isNotEmpty()) Footnote(error.value, color = red)
    Footnote("撤回只删除团队里的共享，手机上的记录保留。")
}
