package com.evsadex.caigou.core

import kotlinx.serialization.json.JsonObject

/**
 * 来源视图模型（纯数据）：items 为 json 列表，另含数量、库存、最低价等汇总值。
 */
data class SourceView(
    val ok: Boolean,
    val error: String,
    val url: String,
    val items: List<JsonObject> = emptyList(),
    val count: Int = 0,
    val stock: Double = 0.0,
    val minPrice: Double = 0.0,
    val bestShort: Boolean = false,
    val bestMoq: Int = 0,
    val hidden: Int = 0,
)
