/*
 * Renders a team's members as a titled group with one row per member, tagging the viewer and the
 * creator. The remove button does not remove anyone here: it only writes the chosen member into
 * the shared kick state for the caller to act on.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.evsadex.caigou.TeamInfo
import com.evsadex.caigou.TeamMember

import androidx.compose.foundation.lazy.LazyItemScope

@Composable
internal fun LazyItemScope.TeamMembersItem(t: TeamInfo, kick: MutableState<TeamMember?>) {
    SectionTitle("成员（${t.members.size}）")
    Group {
        // Rows whose lastSeen is zero or below get no subtitle.
        t.members.forEach { m ->
            RowItem(
                title = m.name,
                sub = if (m.lastSeen > 0) "最近 ${shortDate(m.lastSeen)}" else null,
                trailing = {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        if (m.id == t.memberId) SmallTag("我", Color(0xFF1E88E5), true)
                        if (m.role == "owner") SmallTag("创建者", Orange)
                        // The button appears only when the viewer is an owner and the row is
                        // someone else, so owners never get a button for themselves.
                        if (t.role == "owner" && m.id != t.memberId) TextButton(onClick = { kick.value = m }) { Text("移除") }
                    }
                },
            )
        }
    }
    // Same owner check as the remove buttons.
    if (t.role == "owner") Footnote("移出成员后，他共享的记录会一起删除。")
}
