/*
 * Renders a team's name, the user's nickname in it and their role as labelled rows inside a lazy
 * list item.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.evsadex.caigou.TeamInfo

internal class TeamInfoItem(private val t: TeamInfo) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Group {
            RowItem("团队", value = t.name)
            RowItem("我的昵称", value = t.myName)
            // Any role other than exactly "owner", including empty or unknown values, shows as
            // member.
            RowItem("身份", value = if (t.role == "owner") "创建者" else "成员")
        }
    }
}
