package com.evsadex.caigou

import kotlinx.serialization.json.JsonObject

/** 邀请码列表 */
suspend fun TeamStore.fetchInvites(t: TeamInfo): JsonObject = api("/invites", token = t.token)

/** 团队变动日志 */
suspend fun TeamStore.fetchEvents(t: TeamInfo): JsonObject = api("/events", token = t.token)
