/*
 * Reads and writes named JSON files in the app's filesDir, and read returns null when the file
 * does not exist.
 */
package com.evsadex.caigou

import com.evsadex.caigou.core.Js
import java.io.File
import kotlinx.serialization.json.JsonElement

/** filesDir 下的 JSON 文件存储；写入先写 tmp 再 rename。 */
object Files {
    fun file(name: String): File = File(XbzApp.ctx.filesDir, name)

    fun read(name: String): JsonElement? {
        val f = file(name)
        if (!f.exists()) return null
        return Js.parse(f.readText())
    }

    fun write(name: String, e: JsonElement) {
        val f = file(name)
        // The temporary file sits in the same directory as the target, so the rename stays within
        // that directory.
        val tmp = File(f.parentFile, "$name.tmp")
        tmp.writeText(e.toString())
        tmp.renameTo(f)
    }
}
