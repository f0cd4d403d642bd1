/*
 * Shows one row that sums up team membership and opens the team page when tapped.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.evsadex.caigou.TeamStore

/** 团队共享 Group —— 团队名称与人数，点击进入团队页 */
@Composable
internal fun ColumnScope.TeamGroupContent(
    team: TeamStore,
    nav: NavStack
) {
    val teamInfo = team.info
    // With null info the row reads 未加入; otherwise a team of 3 shows "name · 3 人". The click lambda
    // is remembered per nav, so it stays the same across recompositions.
    RowItem(title = "团队共享",
        value = teamInfo?.let { "${it.name} · ${it.members.size} 人" } ?: "未加入",
        leading = { Icon(Icons.Outlined.Groups, contentDescription = null) },
        onClick = remember(nav) { { nav.push("team") } })
}
