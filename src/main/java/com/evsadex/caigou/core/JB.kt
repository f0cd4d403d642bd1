/*
 * A mutable builder that collects key/value pairs in insertion order into a JsonObject, used as
 * the receiver of jobj.
 */
package com.evsadex.caigou.core

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class JB {
    /**
     * Putting an existing key again replaces its value but keeps the key's original position.
     */
    val m = LinkedHashMap<String, JsonElement>()
    fun put(k: String, v: String) { m[k] = JsonPrimitive(v) }
    /**
     * Doubles go through Js.num, so whole values serialize as integers.
     */
    fun put(k: String, v: Double) { m[k] = Js.num(v) }
    fun put(k: String, v: Int) { m[k] = JsonPrimitive(v) }
    fun put(k: String, v: Boolean) { m[k] = JsonPrimitive(v) }
    fun put(k: String, v: JsonElement) { m[k] = v }
    fun build(): JsonObject = JsonObject(m)
}
