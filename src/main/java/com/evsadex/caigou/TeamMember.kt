package com.evsadex.caigou

/** 团队成员. id/name/role 必填; joinedAt/lastSeen 选填. */
data class TeamMember(
    val id: String,
    val name: String,
    val role: String,
    val joinedAt: Double = 0.0,
    val lastSeen: Double = 0.0,
)
