/*
 * Holds license state in a data class whose fields default to empty strings and 0.0. toJson and
 * from convert it to and from a JsonObject using the same seven field names, and load reads it
 * from SecureStore under the key license.
 */
package com.evsadex.caigou

import com.evsadex.caigou.core.JB
import com.evsadex.caigou.core.Js
import com.evsadex.caigou.core.d
import com.evsadex.caigou.core.s
import kotlinx.serialization.json.JsonObject

data class LicenseInfo(
    val code: String = "",
    val token: String = "",
    val deviceName: String = "",
    val okAt: Double = 0.0,
    val checkedAt: Double = 0.0,
    val error: String = "",
    val reason: String = ""
) {
    fun toJson(): JsonObject = JB().apply {
        put("code", code); put("token", token); put("deviceName", deviceName)
        put("okAt", okAt); put("checkedAt", checkedAt); put("error", error); put("reason", reason)
    }.build()

    companion object {
        private const val KEY = "license"
        fun from(o: JsonObject) = LicenseInfo(
            o.s("code"), o.s("token"), o.s("deviceName"),
            o.d("okAt"), o.d("checkedAt"),
            o.s("error"), o.s("reason")
        )
        // Returns null when SecureStore holds nothing under the key.
        fun load(): LicenseInfo? = SecureStore.get(KEY)?.let { Js.obj(it) }?.let { from(it) }
    }
}
