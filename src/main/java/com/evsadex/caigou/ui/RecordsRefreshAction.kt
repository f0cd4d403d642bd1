/*
 * Runs a pull-to-refresh cycle: it raises refreshing, awaits the sync store, syncs the team only
 * when team info exists, then lowers refreshing.
 */
package com.evsadex.caigou.ui

import androidx.compose.runtime.MutableState

import com.evsadex.caigou.SyncStore
import com.evsadex.caigou.TeamStore

class RecordsRefreshAction(private val sync: SyncStore, private val team: TeamStore, private val refreshing: MutableState<Boolean>) {
    suspend operator fun invoke() {
        refreshing.value = true
        sync.run()
        if (team.info != null) team.sync("下拉刷新")
        refreshing.value = false
    }
}
