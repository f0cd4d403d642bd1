/*
 * Typed getters and setters over a private SharedPreferences file named "settings", opened lazily
 * from the app context on first use. String lists are stored as a JSON array string.
 */
package com.evsadex.caigou

import android.content.Context
import android.content.SharedPreferences

import com.evsadex.caigou.core.Js
import com.evsadex.caigou.core.jarr
import com.evsadex.caigou.core.str

import kotlinx.serialization.json.JsonArray

/** 设置持久化。 */
object Prefs {
    private val p: SharedPreferences by lazy { XbzApp.ctx.getSharedPreferences("settings", Context.MODE_PRIVATE) }

    fun bool(k: String, d: Boolean) = p.getBoolean(k, d)
    fun int(k: String, d: Int) = p.getInt(k, d)
    fun long(k: String, d: Long) = p.getLong(k, d)
    fun str(k: String, d: String) = p.getString(k, d) ?: d
    /**
     * A missing key, or a stored value that is not a JsonArray, gives an empty list.
     */
    fun list(k: String): List<String> =
        p.getString(k, null)?.let { (Js.parse(it) as? JsonArray)?.map { e -> e.str() } } ?: emptyList()
    fun has(k: String) = p.contains(k)

    /**
     * apply writes to disk asynchronously, but later reads in this process see the new value at
     * once.
     */
    fun set(k: String, v: Boolean) { p.edit().putBoolean(k, v).apply() }
    fun set(k: String, v: Int) { p.edit().putInt(k, v).apply() }
    fun set(k: String, v: Long) { p.edit().putLong(k, v).apply() }
    fun set(k: String, v: String) { p.edit().putString(k, v).apply() }
    fun set(k: String, v: List<String>) { p.edit().putString(k, jarr(v).toString()).apply() }
}
