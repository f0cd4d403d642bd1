/*
 * Draws one row of a lazy invite list. The row shows the code in monospace, a summary line built
 * from the note, creation time and usage, and, for open invites, copy and revoke buttons. Both
 * buttons write into states the screen shares. Copy puts the invite text on the clipboard and sets
 * the message. Revoke runs in the given coroutine scope, sets either the error or the message, and
 * on success calls loadInvites with the loading, items and error states.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow

import com.evsadex.caigou.AppState

import com.evsadex.caigou.TeamInvite
import com.evsadex.caigou.TeamStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TeamInviteItem(
    private val items: List<TeamInvite>,
    private val store: TeamStore,
    private val scope: CoroutineScope,
    private val msgState: MutableState<String>,
    private val errorState: MutableState<String>,
    private val loadingState: MutableState<Boolean>,
    private val itemsState: MutableState<List<TeamInvite>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must be within items. Each lambda below captures v for this row.
        val v = items[index]
        ListItem(
            headlineContent = { TeamInviteHeadline(v) },
            supportingContent = { TeamInviteSupporting(v) },
            trailingContent = {
                // Actions are only offered for invites that are still unused and not revoked
                if (v.usedBy.isEmpty() && !v.revoked) {
                    Row {
                        // Keying remember on store and v keeps one click lambda across
                        // recompositions until the invite or store changes.
                        TextButton(remember(store, v) { copyInviteAction(store, v, msgState) }) {
                            Text("复制", maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // scope is part of the key too, because the revoke lambda launches in it.
                        TextButton(remember(scope, store, v) { revokeInviteAction(scope, store, v, errorState, msgState, loadingState, itemsState) }) {
                            Text("撤销", color = MaterialTheme.colorScheme.error, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            },
        )
        // A divider follows every row, including the last one.
        HorizontalDivider()
    }
}

/** 邀请码 */
@Composable
private fun TeamInviteHeadline(v: TeamInvite) = Text(v.code, fontFamily = FontFamily.Monospace)

/** 备注、生成时间和使用情况 */
@Composable
private fun TeamInviteSupporting(v: TeamInvite) {
    // revoked is checked first, so a revoked invite reads as revoked even if usedBy is set.
    val use = when {
        v.revoked -> "已撤销"
        v.usedBy.isNotEmpty() -> "${v.usedName} ${shortDate(v.usedAt)} 使用"
        else -> "未使用"
    }
    // Empty parts are dropped before joining. An invite with no note gives just the creation part
    // and the usage part, joined by " · ".
    Text(listOf(v.note, "${shortDate(v.createdAt)} 生成", use).filter { it.isNotEmpty() }.joinToString(" · "))
}

/** 复制邀请码和加入说明 */
private fun copyInviteAction(store: TeamStore, v: TeamInvite, msg: MutableState<String>): () -> Unit = {
    AppState.copy(TeamStore.inviteText(store.info?.name ?: "", v.code))
    msg.value = "已复制邀请码和说明，可以直接发到 QQ / 微信"
}

/** 撤销邀请码，成功后重新读取列表 */
private fun revokeInviteAction(
    scope: CoroutineScope, store: TeamStore, v: TeamInvite, error: MutableState<String>, msg: MutableState<String>,
    loading: MutableState<Boolean>, items: MutableState<List<TeamInvite>>,
): () -> Unit = {
    scope.launch {
        // A null result means success. Any other value is the error text shown to the user.
        val e = store.revoke(v.joinId)
        // On failure the list is not reloaded and no success message is set.
        if (e != null) error.value = e
        else { msg.value = "已撤销邀请码"; loadInvites(store, loading, items, error) }
    }
}
