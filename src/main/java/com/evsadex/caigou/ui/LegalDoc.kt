/*
 * Loads the bundled legal.json once, on first use, and exposes each document's title, update text
 * and sections by its key. Any exception while loading leaves the cached object null, and then
 * title falls back to the label while updated and sections are empty.
 */
package com.evsadex.caigou.ui

import com.evsadex.caigou.XbzApp
import com.evsadex.caigou.core.Js
import com.evsadex.caigou.core.a
import com.evsadex.caigou.core.o
import com.evsadex.caigou.core.s
import com.evsadex.caigou.core.str
import kotlinx.serialization.json.JsonObject

/** 法律文档（assets/legal.json 的三个键） */
enum class LegalDoc(val key: String, val label: String) {
    PRIVACY("privacy", "隐私政策"),
    TERMS("terms", "用户协议"),
    DISCLAIMER("disclaimer", "免责声明");

    private val doc: JsonObject? get() = all?.o(key)
    /**
     * An empty title in the file also falls back to the enum label.
     */
    val title: String get() = doc?.s("title")?.takeIf { it.isNotEmpty() } ?: label
    val updated: String get() = doc?.s("updated") ?: ""
    val sections: List<Pair<String, List<String>>>
        get() = doc?.a("sections")?.mapNotNull { el ->
            (el as? JsonObject)?.let { s -> s.s("h") to (s.a("p")?.map { it.str() } ?: emptyList()) }
        } ?: emptyList()

    companion object {
        private val all: JsonObject? by lazy {
            try {
                XbzApp.ctx.assets.open("legal.json").use { Js.obj(String(it.readBytes(), Charsets.UTF_8)) }
            } catch (e: Exception) {
                null
            }
        }
    }
}
