/*
 * Models one purchase record as an immutable data class with a JSON round trip. toJson writes all
 * nineteen fields plus a format marker through JB, and from reads them back with o.s, o.d and o.b,
 * filling defaults where stored values are missing or empty. netPrice derives a pre-tax unit price
 * from the free-text price field.
 */
package com.evsadex.caigou.core

import java.util.UUID
import kotlinx.serialization.json.JsonObject

/**
 * 一条采购记录。
 *
 * - [valid]：成交勾选；[validAt]：对应的时间值。
 */
data class Record(
    val id: String,
    val time: Double,
    val company: String = "",
    val qq: String = "",
    val qqType: String = "",
    val pn: String = "",
    val brand: String = "",
    val batch: String = "",
    val site: String = "",
    val action: String = "",
    val text: String = "",
    val note: String = "",
    val qty: String = "",
    val price: String = "",
    val tax: String = "未税",
    val goods: String = "原装",
    val lead: String = "现货",
    val valid: Boolean = false,
    val validAt: Double = 0.0,
) {

    /** 未税基价（无法识别为正数时返回 null；含税÷[TAX_RATE]） */
    val netPrice: Double?
        get() {
            // Keeping only digits and dots turns "¥1,250.5" into "1250.5", while a string with two
            // dots such as "1.2.3" fails to parse and yields null.
            val p = price.filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: return null
            // Zero and negative results are treated as unrecognised, the same as unparsable text.
            if (p <= 0.0) return null
            // With price "113" and tax "含税", the result is 113 / 1.13, about 100.0; any other tax
            // value returns the parsed number unchanged.
            return if (tax == "含税") p / TAX_RATE else p
        }

    /** 页面站点显示名（'ic'→'IC 交易网'） */
    val siteName: String get() = if (site == "ic") "IC 交易网" else site

    fun toJson(): JsonObject = JB().apply {
        // The "v" key is written here but never read by from.
        put("v", 2)
        put("id", id)
        put("time", time)
        put("company", company)
        put("qq", qq)
        put("qqType", qqType)
        put("pn", pn)
        put("brand", brand)
        put("batch", batch)
        put("site", site)
        put("action", action)
        put("text", text)
        put("note", note)
        put("qty", qty)
        put("price", price)
        put("tax", tax)
        put("goods", goods)
        put("lead", lead)
        put("valid", valid)
        put("validAt", validAt)
    }.build()

    companion object {
        const val TAX_RATE = 1.13

        val goodsOptions = listOf("原装", "散新", "翻新", "国产替代")

        /** 兼容解析（无 id 时用 [fallbackId]，仍为空则生成 UUID；tax/goods/lead 做默认兜底） */
        fun from(o: JsonObject, fallbackId: String = ""): Record {
            // Any tax value other than "含税", including an empty one, becomes "未税". The id falls
            // back first to fallbackId and then to a fresh random UUID, so repeated parses of an
            // id-less object get different ids.
            return Record(
                id = o.s("id").ifEmpty { fallbackId.ifEmpty { UUID.randomUUID().toString() } },
                time = o.d("time"),
                company = o.s("company"),
                qq = o.s("qq"),
                qqType = o.s("qqType"),
                pn = o.s("pn"),
                brand = o.s("brand"),
                batch = o.s("batch"),
                site = o.s("site"),
                action = o.s("action"),
                text = o.s("text"),
                note = o.s("note"),
                qty = o.s("qty"),
                price = o.s("price"),
                tax = o.s("tax").let { if (it == "含税") "含税" else "未税" },
                goods = o.s("goods").ifEmpty { "原装" },
                lead = o.s("lead").ifEmpty { "现货" },
                valid = o.b("valid"),
                validAt = o.d("validAt"),
            )
        }
    }
}
