/*
 * Parses JSON text leniently and produces canonical key-sorted text for hashing or comparison. It
 * also offers forgiving readers that turn a missing, null or mismatched element into "", 0.0,
 * false or null instead of throwing. jobj and jarr build objects and arrays.
 */
package com.evsadex.caigou.core

import kotlin.math.abs
import kotlin.math.floor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/** JSON 文本解析/重编码。 */
object Js {
    /**
     * isLenient accepts unquoted keys and strings. ignoreUnknownKeys only matters when decoding
     * into classes.
     */
    val parser = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Any syntax error yields null, so callers cannot tell bad text from a missing value.
     */
    fun parse(s: String): JsonElement? = try { parser.parseToJsonElement(s) } catch (e: Exception) { null }
    fun obj(s: String): JsonObject? = parse(s) as? JsonObject
    /**
     * Whole values below 1e15 in magnitude become longs, so 3.0 encodes as 3, while 2.5 and 1e16
     * stay doubles.
     */
    fun num(d: Double): JsonPrimitive =
        if (d == floor(d) && abs(d) < 1e15) JsonPrimitive(d.toLong()) else JsonPrimitive(d)
    fun quote(s: String): String = JsonPrimitive(s).toString()
    /** 递归按键排序、无空格的紧凑 JSON 文本 */
    fun sorted(e: JsonElement): String = when (e) {
        is JsonObject -> e.keys.sorted().joinToString(",", "{", "}") { k ->
            quote(k) + ":" + sorted(e[k]!!) }
        is JsonArray -> e.joinToString(",", "[", "]") { sorted(it) }
        else -> e.toString() // 基本值的 toString 即其 JSON 文本
    }
}

/**
 * false maps to "", the same as missing, true maps to "true", and a number such as 4.0 gives "4".
 */
fun JsonElement?.str(): String {
    if (this !is JsonPrimitive || this is JsonNull) return ""
    if (isString) return content
    booleanOrNull?.let { return if (it) "true" else "" }
    doubleOrNull?.let { d -> return if (d == floor(d) && abs(d) < 1e15) d.toLong().toString() else d.toString() }
    return content
}
/**
 * String content such as " 12.5 " is trimmed and parsed; non-numeric text gives 0.0.
 */
fun JsonElement?.dbl(): Double {
    if (this !is JsonPrimitive || this is JsonNull) return 0.0
    doubleOrNull?.let { return it }
    return content.trim().toDoubleOrNull() ?: 0.0
}
/**
 * Content that does not read as a boolean is true only when it is exactly "true", so the number 1
 * gives false.
 */
fun JsonElement?.bool(): Boolean {
    if (this !is JsonPrimitive || this is JsonNull) return false
    booleanOrNull?.let { return it }
    return content == "true"
}
/**
 * Missing keys fall through to the defaults of str, dbl and bool.
 */
fun JsonObject.s(k: String) = get(k).str()
fun JsonObject.d(k: String) = get(k).dbl()
fun JsonObject.b(k: String) = get(k).bool()
/**
 * Returns null when the key is missing or holds another element type.
 */
fun JsonObject.o(k: String): JsonObject? = get(k) as? JsonObject
fun JsonObject.a(k: String): JsonArray? = get(k) as? JsonArray
// 构造端
fun jobj(f: JB.() -> Unit): JsonObject = JB().also(f).build()
/**
 * Each string becomes a JSON string primitive, in list order.
 */
fun jarr(list: List<String>): JsonArray = JsonArray(list.map { JsonPrimitive(it) })
