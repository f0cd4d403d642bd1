package com.evsadex.caigou

import com.evsadex.caigou.core.Js

/** 从持久层读取团队(不联网) */
fun TeamInfo.Companion.load(): TeamInfo? = SecureStore.get("team")?.let { Js.obj(it) }?.let { from(it) }
