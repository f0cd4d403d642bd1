/*
 * Runs the store's kick for the target's id and shows any returned message in error, blanking it
 * on null.
 */
package com.evsadex.caigou.ui

import androidx.compose.runtime.MutableState

import com.evsadex.caigou.TeamMember
import com.evsadex.caigou.TeamStore

internal suspend fun kickMemberAction(
    team: TeamStore,
    target: TeamMember,
    error: MutableState<String>,
) {
    val e = team.kick(target.id)
    error.value = e ?: ""
}
