/*
 * Keeps the unlock-code licence for this device. activate posts the code, the device UUID and the
 * device name to the server, then stores the returned token through set, which updates both the
 * Compose state and SecureStore. check posts the token again and either refreshes okAt or records
 * the server's reason. Network failures only update checkedAt and the error text. active allows
 * use while okAt is within GRACE, and both server calls pass their response to noteRelease, which
 * refreshes update.
 */
package com.evsadex.caigou

import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.evsadex.caigou.core.JB
import com.evsadex.caigou.core.Js
import com.evsadex.caigou.core.b
import com.evsadex.caigou.core.o
import com.evsadex.caigou.core.s
import com.evsadex.caigou.core.Server
import com.evsadex.caigou.core.ServerError
import com.evsadex.caigou.core.nowMs
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import java.util.UUID

// ── LicenseStore · 授权解锁码 ─────────────────────────────────
//
// 不登录账号：在设置里填一串「解锁码」就能开工。流程：
//   · activate —— 码 + 本机 UUID(deviceId) + 设备名 提交服务器校验，换回设备凭证(token)，
//     存到 SecureStore。
//   · 联网校验 —— 前台节流触发（校验到期），以 token 调 /api/license/check 复核授权是否仍有效。
//   · 宽限期 —— 距上次校验成功未超 7 天（GRACE）仍放行。
//
// 设备身份：deviceId 是本机生成的 UUID（SecureStore 持久化）；
// deviceName 由用户填写；os = Build.VERSION.RELEASE。
class LicenseStore {
    companion object {
        const val PLATFORM = "android"
        /**
         * 86,400,000 ms is one day, so GRACE is 604,800,000 ms. It is a Double to match the Double
         * okAt timestamps it is added to.
         */
        const val GRACE = 7 * 86_400_000.0       // 失联宽限 7 天（ms）
        const val INTERVAL = 12 * 3_600_000.0    // 自动校验间隔 12 小时（ms）
        const val DEFAULT_APK = "https://downloads.example/download/app-android.apk"   // APK 下载直链
        val OS: String get() = Build.VERSION.RELEASE ?: ""

        // 版本比较（x.y.z · 各段数字大小）· a 比 b 新则返 true
        fun newer(a: String, b: String): Boolean {
            // Segments that are not integers count as 0, and missing trailing segments are padded
            // with 0. So 1.7 and 1.7.0 compare equal and return false, while 1.10 against 1.9
            // gives d = 1 at the second segment and returns true.
            val pa = a.split(".").map { it.toIntOrNull() ?: 0 }
            val pb = b.split(".").map { it.toIntOrNull() ?: 0 }
            val n = maxOf(pa.size, pb.size)
            for (i in 0 until n) {
                val d = (pa.getOrNull(i) ?: 0) - (pb.getOrNull(i) ?: 0)
                if (d != 0) return d > 0
            }
            return false
        }
    }

    var info: LicenseInfo? by mutableStateOf(LicenseInfo.load()); private set
    var checking by mutableStateOf(false); private set

    // 服务器下发的最新发版（比本机版本新才有）：activate / check 时刷新
    var update: kotlinx.serialization.json.JsonObject? by mutableStateOf(
        Js.obj(Prefs.str("appRelease", ""))?.takeIf { newer(it.s("version"), "1.7.5") }
    )
        private set

    /**
     * Reads apps.android from a server response. The raw object, or an empty string when it is
     * absent, is saved under appRelease so the initializer above can rebuild update at the next
     * start. update is only set when that version is newer than the built-in version string.
     */
    private fun noteRelease(r: kotlinx.serialization.json.JsonObject) {
        val rel = r.o("apps")?.o("android")
        Prefs.set("appRelease", rel?.toString() ?: "")
        update = rel?.takeIf { newer(it.s("version"), "1.7.5") }
    }

    // 授权是否有效可用：已有 token + 曾校验成功过 + 非明确作废 + 在宽限窗口内
    val active: Boolean
        get() {
            val i = info ?: return false
            // okAt > 0 excludes a licence that was never confirmed, and reason is only non-empty
            // after a server ok=false reply. Example: a licence confirmed at okAt = T stays usable
            // while now < T + 604,800,000.
            return i.token.isNotEmpty() && i.okAt > 0 && i.reason.isEmpty() && nowMs() < i.okAt + GRACE
        }

    val token: String get() = info?.token ?: ""
    // 有效期至（ms 时间戳）：上次成功校验 + 宽限期
    val until: Double get() = (info?.okAt ?: 0.0) + GRACE

    private fun set(l: LicenseInfo?) {
        info = l
        SecureStore.put("license", l?.toJson()?.toString())
    }

    // 本机设备 UUID：首次生成后持久化到 SecureStore
    fun deviceId(): String {
        // A stored empty string counts as missing and is replaced by a fresh UUID.
        SecureStore.get("deviceId")?.takeIf { it.isNotEmpty() }?.let { return it }
        val id = UUID.randomUUID().toString().lowercase()
        SecureStore.put("deviceId", id)
        return id
    }

    // 用解锁码激活开工 —— 换回设备凭证(token)。码+设备名必填；返回 null = 已激活，否则为错误提示
    suspend fun activate(rawCode: String, rawName: String): String? {
        val code = rawCode.trim()
        // The name is trimmed and capped at 40 characters before it is checked, so a name made
        // only of whitespace is rejected.
        val name = rawName.trim().take(40)
        if (code.isEmpty()) return "请输入解锁码"
        if (name.isEmpty()) return "请填写设备名称（便于管理员识别）"
        try {
            val r = Server.call("/api/license/activate", "POST", JB().apply {
                put("code", code); put("deviceId", deviceId()); put("deviceName", name)
                put("version", "1.7.5"); put("platform", PLATFORM); put("os", OS)
            }.build()) as kotlinx.serialization.json.JsonObject
            val tok = r.s("token")
            if (tok.isEmpty()) return "服务器未返回凭证 · 请稍后重试"   // 无 token 不存
            noteRelease(r)
            val now = nowMs()
            set(LicenseInfo(code = r.s("code").ifEmpty { code }, token = tok, deviceName = name, okAt = now, checkedAt = now))
            return null
        } catch (e: ServerError) { return e.message }
        catch (e: Exception) { return "无法连接服务器 · 请检查网络后重试" }
    }

    // 联网校验解锁码（前台节流调用）· 返回一句结果 · 明确失效才作废（网络错不作废）
    suspend fun check(): String? {
        val cur = info ?: return "还没有激活"
        if (cur.token.isEmpty()) return "还没有激活"
        checking = true
        try {
            val r = Server.call("/api/license/check", "POST", JB().apply {
                put("token", cur.token); put("version", "1.7.5"); put("platform", PLATFORM); put("os", OS)
            }.build()) as kotlinx.serialization.json.JsonObject
            noteRelease(r)
            val now = nowMs()
            // The ok=false branch keeps okAt but sets reason, defaulting to invalid, which makes
            // active false immediately.
            val out = if (r.b("ok")) {
                cur.copy(okAt = nowMs(), checkedAt = now, error = "", reason = "")
            } else {
                // 服务器明确判失效 · ok=false
                cur.copy(checkedAt = now, error = r.s("error").ifEmpty { "授权已失效" }, reason = r.s("reason").ifEmpty { "invalid" })
            }
            set(out)
            return if (out.reason.isEmpty()) "授权有效" else out.error
        } catch (e: Exception) {
            // 网络不可达：只记本次尝试时间与错误，不作废授权（宽限期内继续能用）
            val now = nowMs()
            // okAt and reason are left unchanged, so the licence stays active until its grace
            // window ends. checkedAt still advances, so checkIfDue will not retry for another
            // INTERVAL.
            val out = cur.copy(checkedAt = now,
                error = "连不上服务器：${e.message ?: ""}")
            set(out)
            return out.error
        } finally { checking = false }
    }

    // 前台节流校验到期才校验（避免每次回前台都打一发）
    fun checkIfDue() {
        val cur = info ?: return
        if (cur.token.isEmpty() || checking) return
        // INTERVAL is 43,200,000 ms. Example: with checkedAt 12 hours and 1 ms ago the check
        // launches, but at exactly 12 hours it does not.
        if (nowMs() - cur.checkedAt <= INTERVAL) return
        // Runs on the app-wide scope, not the caller's, and the checking flag is only raised
        // inside check itself.
        AppState.scope.launch { check() }
    }
}
