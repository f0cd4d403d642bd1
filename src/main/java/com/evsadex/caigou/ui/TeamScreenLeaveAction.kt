/*
 * Calls the store's leave and shows any returned message in error, blanking it on null.
 */
package com.evsadex.caigou.ui

import androidx.compose.runtime.MutableState

import com.evsadex.caigou.TeamStore

internal suspend fun leaveTeamAction(
    team: TeamStore,
    error: MutableState<String>,
) {
    val e = team.leave()
    error.value = e ?: ""
}
