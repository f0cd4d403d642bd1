/*
 * Suspends until the given team store's recall finishes, returning its result.
 */
package com.evsadex.caigou.ui

import com.evsadex.caigou.TeamStore

internal suspend fun recallTeam(team: TeamStore) = team.recall()
