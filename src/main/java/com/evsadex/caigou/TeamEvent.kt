package com.evsadex.caigou

import kotlinx.serialization.json.JsonObject

/** 团队事件（审计用）：by 为成员 id，data 为解密后的明细。 */
data class TeamEvent(
    val id: Int,
    val by: String,
    val byName: String,
    val action: String,
    val recordId: String,
    val data: JsonObject,
    val at: Double,
)
