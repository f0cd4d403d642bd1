/*
 * Sends JSON requests with HttpURLConnection on the IO dispatcher and returns the status code with
 * a JSON object body. request does not throw on a non-2xx status; it reads the error stream
 * instead. call wraps request and turns any non-2xx status into ServerError. base is mutable and
 * read on each request, so changing it affects later calls.
 */
package com.evsadex.caigou.core

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** 服务器 HTTP 客户端。 */
object Server {
    /**
     * Joined to path by plain concatenation, so no slash is added between them.
     */
    var base = "https://server.example"

    data class Res(val code: Int, val obj: JsonObject)

    suspend fun request(
        path: String,
        method: String = "GET",
        body: JsonElement? = null,
        license: String? = null,
        bearer: String? = null,
        timeoutMs: Int = 20000,
    ): Res = withContext(Dispatchers.IO) {
        /**
         * Opens a new connection for every call; the finally block disconnects it even when
         * writing or reading throws.
         */
        val conn = URL(base + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.setRequestProperty("Content-Type", "application/json")
            // Null or empty license and bearer values leave their headers out entirely.
            if (!license.isNullOrEmpty()) conn.setRequestProperty("X-ICM-License", license)
            if (!bearer.isNullOrEmpty()) conn.setRequestProperty("Authorization", "Bearer $bearer")
            if (body != null) {
                conn.doOutput = true
                // doOutput is set only when there is a body, so GET requests without one send
                // nothing.
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = conn.responseCode
            // errorStream can be null, which the elvis operator below turns into empty text.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            // A null result from Js.obj becomes an empty object, so Res.obj is never null.
            val obj = Js.obj(text) ?: JsonObject(emptyMap())
            Res(code, obj)
        } finally {
            conn.disconnect()
        }
    }

    /** 非 2xx → 抛 ServerError（gone 取自响应）。 */
    suspend fun call(
        path: String,
        method: String = "GET",
        body: JsonElement? = null,
        license: String? = null,
        bearer: String? = null,
    ): JsonObject {
        val res = request(path, method, body, license, bearer)
        if (res.code !in 200..299) {
            // When the error text is empty, the message falls back to the status, e.g. 404 gives
            // "服务器返回 404".
            throw ServerError(res.obj.s("error").ifEmpty { "服务器返回 ${res.code}" }, res.obj.b("gone"))
        }
        return res.obj
    }
}
