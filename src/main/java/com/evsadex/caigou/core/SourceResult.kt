package com.evsadex.caigou.core

import kotlinx.serialization.json.JsonObject

/**
 * 单次来源结果：ok/error/url，以及 items 与 others 两个 json 列表。
 */
data class SourceResult(
    val ok: Boolean,
    val error: String,
    val url: String,
    val items: List<JsonObject> = emptyList(),
    val others: List<JsonObject> = emptyList(),
)
