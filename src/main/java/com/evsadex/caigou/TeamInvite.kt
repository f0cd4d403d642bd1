package com.evsadex.caigou

/** 邀请码记录 */
data class TeamInvite(
    val joinId: String, val code: String, val note: String, val createdAt: Double,
    /** 使用者 id */
    val usedBy: String, val usedName: String, val usedAt: Double,
    val revoked: Boolean,
)
