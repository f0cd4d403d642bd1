package com.evsadex.caigou

import com.evsadex.caigou.core.Record

/** 团队中的一条记录 — 复用 Record, 并保留贡献者 by */
data class TeamRecord(val r: Record, val by: String) { val id: String get() = r.id }
