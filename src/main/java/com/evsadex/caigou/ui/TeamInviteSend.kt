/*
 * Creates an invite code from the current note and publishes the outcome through the shared
 * states.
 */
package com.evsadex.caigou.ui

import androidx.compose.runtime.MutableState

import com.evsadex.caigou.TeamStore

internal class TeamInviteSend(
    private val store: TeamStore,
    private val inviteNote: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val newCode: MutableState<String>,
    private val inviteMsg: MutableState<String>,
) {
    suspend operator fun invoke() {
        val (code, err) = store.invite(inviteNote.value)
        // busy is cleared before the result is checked, so it resets on both success and failure.
        busy.value = false
        if (code != null) {
            newCode.value = code
            // The note is cleared only when a code comes back, so it survives a failed attempt.
            inviteNote.value = ""
        }
        // A null error clears any earlier message.
        inviteMsg.value = err ?: ""
    }
}
