/*
 * Holds one device's team sync state: the key, the device identity, a cached member list and the
 * sync status. toJson and from must use the same key names so that stored state can be read back.
 * keyId falls back to code whenever keyRaw is empty, so callers get a usable id either way.
 */
package com.evsadex.caigou

import com.evsadex.caigou.core.JB
import com.evsadex.caigou.core.a
import com.evsadex.caigou.core.b
import com.evsadex.caigou.core.d
import com.evsadex.caigou.core.s

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** 团队同步信息: 密钥 + 设备身份 + 成员缓存 + 同步状态. */
data class TeamInfo(
    val keyRaw: String = "",
    /** 团队编号; keyRaw 为空时作为 keyId */
    val code: String = "",
    val teamId: String = "",
    val memberId: String = "",
    val token: String = "",
    /** 当前设备在团队内的角色, 默认 member */
    val role: String = "member",
    val name: String = "",
    /** 本机(当前用户)自己的昵称 */
    val myName: String = "",
    val members: List<TeamMember> = emptyList(),
    val locked: Boolean = false,
    val lastRev: Double = 0.0,
    val since: Double = 0.0,
    /** 默认 true */
    val autoShare: Boolean = true,
    /** 上次同步 ts */
    val lastSync: Double = 0.0,
    /** 最后一次同步错误文案 */
    val lastError: String = "",
) {
    /** keyRaw 为空时取 code */
    val keyId: String get() = if (keyRaw.isEmpty()) code else keyRaw

    /** 持久化用, 字段名与 from 一致. */
    fun toJson(): JsonObject {
        // Each key written here must match the one from reads. A new field needs a put here and a
        // matching argument in from, or it will not be read back after a save.
        val jb = JB()
        jb.put("keyRaw", keyRaw)
        jb.put("code", code)
        jb.put("teamId", teamId)
        jb.put("memberId", memberId)
        jb.put("token", token)
        jb.put("role", role)
        jb.put("name", name)
        jb.put("myName", myName)
        jb.put("locked", locked)
        jb.put("lastRev", lastRev)
        jb.put("since", since)
        jb.put("autoShare", autoShare)
        jb.put("lastSync", lastSync)
        jb.put("lastError", lastError)
        // Members are written as a nested array, one object per member, using the same five keys
        // that the member branch in from reads.
        jb.put("members", JsonArray(members.map { m ->
            val mb = JB()
            mb.put("id", m.id); mb.put("name", m.name); mb.put("role", m.role)
            mb.put("joinedAt", m.joinedAt); mb.put("lastSeen", m.lastSeen)
            mb.build()
        }))
        return jb.build()
    }

    companion object {
        /**
         * Absent values fall back to defaults. An empty role becomes "member", a missing members
         * array gives an empty list, and an absent autoShare key stays true, matching the
         * constructor default.
         */
        fun from(o: JsonObject): TeamInfo {
            return TeamInfo(
                keyRaw = o.s("keyRaw"),
                code = o.s("code"),
                teamId = o.s("teamId"),
                memberId = o.s("memberId"),
                token = o.s("token"),
                role = o.s("role").ifEmpty { "member" },
                name = o.s("name"),
                myName = o.s("myName"),
                members = o.a("members")?.mapNotNull { any ->
                    val mo = any as? JsonObject ?: return@mapNotNull null
                    // Entries that are not JSON objects were already dropped by mapNotNull. Unlike
                    // the team-level role, an empty member role is kept as it is.
                    TeamMember(
                        id = mo.s("id"), name = mo.s("name"),
                        role = mo.s("role"),
                        joinedAt = mo.d("joinedAt"), lastSeen = mo.d("lastSeen"),
                    )
                } ?: emptyList(),
                locked = o.b("locked"),
                lastRev = o.d("lastRev"),
                since = o.d("since"),
                // 缺省时视为开启
                autoShare = if (o["autoShare"] == null) true else o.b("autoShare"),
                lastSync = o.d("lastSync"),
                lastError = o.s("lastError"),
            )
        }
    }
}
