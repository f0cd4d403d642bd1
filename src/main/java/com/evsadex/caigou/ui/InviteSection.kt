/*
 * Renders the team invite block inside a lazy list item: a note field, a code generator, a copy
 * row, navigation rows and a join switch. All state sits in MutableState holders owned by the
 * caller, so this composable only reads and writes them. Generation runs on the caller's scope
 * with busy set first, and the list and log rows push route keys onto the NavStack.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evsadex.caigou.AppState
import com.evsadex.caigou.TeamInfo
import com.evsadex.caigou.TeamStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.InviteSection(
    scope: CoroutineScope, store: TeamStore, nav: NavStack, info: TeamInfo,
    inviteNote: MutableState<String>, busy: MutableState<Boolean>,
    inviteMsg: MutableState<String>, newCode: MutableState<String>, error: MutableState<String>
) {
    SectionTitle("团队邀请码")
    Group {
        OutlinedTextField(
            value = inviteNote.value,
            onValueChange = { inviteNote.value = it },
            label = { Text("邀请对象（选填，例如：张三）") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
        )
        RowItem(
            "生成团队邀请码",
            titleColor = MaterialTheme.colorScheme.primary,
            leading = { Text("🔑") },
            trailing = if (busy.value) ({ CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp)) }) else null
        ) {
            // Taps while a request is in flight are ignored, and return@RowItem leaves only the
            // click lambda.
            if (busy.value) return@RowItem
            // Set before launching, so the next tap hits the guard above and the spinner takes the
            // trailing slot.
            busy.value = true
            // Clears any earlier note so it does not linger beside the new result.
            inviteMsg.value = ""
            // The busy flag is handed to TeamInviteSend together with the target states.
            scope.launch { TeamInviteSend(store, inviteNote, busy, newCode, inviteMsg)() }
        }
        // The copy row appears only once a code exists, and an empty string means there is none
        // yet.
        if (newCode.value.isNotEmpty()) {
            RowItem(
                newCode.value,
                trailing = { TextButton(onClick = {
                    AppState.copy(TeamStore.inviteText(info.name, newCode.value))
                    inviteMsg.value = "已复制邀请码和说明，可以直接发到 QQ / 微信"
                }) { Text("复制") } }
            )
        }
        if (inviteMsg.value.isNotEmpty()) GroupNote(inviteMsg.value)
        RowItem("邀请码列表（谁用了）", trailing = { Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant) }) {
            nav.push("invites")
        }
        RowItem("操作记录", trailing = { Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant) }) {
            nav.push("teamEvents")
        }
        // The switch shows the inverse of locked, so turning it on calls setLocked(false); a
        // non-null return is stored in error, and a null one leaves error unchanged.
        SwitchRow(
            "允许新成员加入", !info.locked,
            onCheckedChange = { on -> scope.launch { store.setLocked(!on)?.let { error.value = it } } }
        )
    }
    Footnote("一个邀请码只能一个人用：给每个同事（或自己的浏览器扩展）各生成一个。邀请码就是解密钥匙，只发给信任的人。服务器只存加密后的内容，管理员也看不到。")
}
