/*
 * Triggers TeamStore.sync on demand, passing the manual-trigger label.
 */
package com.evsadex.caigou.ui

import com.evsadex.caigou.TeamStore

internal suspend fun syncManual(store: TeamStore) = store.sync("手动")
