/*
 * Pulls alerts raised by the browser extension monitor from the server and shows each one as a
 * system notification. fetch needs a non-empty license token. It reads up to 5 pages, using a
 * since cursor kept in Prefs, and stops on a non-200 reply, a missing items array or a page with
 * fewer than 50 items. schedule keeps a unique periodic job running PushWorker every 15 minutes on
 * a connected network, or cancels that job when disabled. Changing enabled reschedules at once.
 */
package com.evsadex.caigou

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import com.evsadex.caigou.core.Server
import com.evsadex.caigou.core.a
import com.evsadex.caigou.core.b
import com.evsadex.caigou.core.d
import com.evsadex.caigou.core.nowMs
import com.evsadex.caigou.core.s

import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.JsonObject

/** 浏览器扩展监控的告警收件箱：WorkManager 后台周期拉取。
 *  按 since 游标分页拉取；首次运行仅显示近 6 小时。 */
object PushInbox {
    var enabled: Boolean
        get() = Prefs.bool("pushInbox", true)
        set(v) { Prefs.set("pushInbox", v); schedule(XbzApp.ctx) }

    private const val LAST = "pushInboxLast"
    /**
     * Makes a second fetch started while one is running return immediately.
     */
    private var busy = false

    suspend fun fetch() {
        if (!enabled || busy) return
        val token = LicenseInfo.load()?.token?.takeIf { it.isNotEmpty() } ?: return
        busy = true
        try {
            // It is a first run when no cursor has ever been saved; since then starts from 0.
            val firstRun = !Prefs.has(LAST)
            var since = Prefs.long(LAST, 0L)
            repeat(5) {
                val res = Server.request("/api/data/push/list?since=$since", license = token, timeoutMs = 15_000)
                if (res.code != 200) return
                val items = res.obj.a("items") ?: return
                val now = nowMs()
                for (el in items) {
                    val item = el as? JsonObject ?: continue
                    // 21,600,000 ms is 6 hours. Older items are skipped only on the first run, and
                    // the cursor still advances past them.
                    if (firstRun && now - item.d("at") > 21_600_000.0) continue // 首次运行：仅最近 6 小时
                    // For server id 1234567 the notification ID is 500000 + 34567 = 534567. The
                    // same server id reuses its notification ID, so a repeated post replaces the
                    // earlier one.
                    Notify.show(
                        "${if (item.b("test")) "【模拟】" else ""}浏览器扩展监控：${item.s("pn")}",
                        item.s("text"), 500_000 + (item.d("id").toInt() % 400_000),
                    )
                }
                // The cursor is saved after every page, so a failure on a later page does not show
                // earlier items again.
                if (res.obj["last"] != null) since = res.obj.d("last").toLong()
                Prefs.set(LAST, since)
                if (items.size < 50) return
            }
        } catch (_: Exception) {
            // 静默忽略
        } finally {
            busy = false
        }
    }

    fun schedule(ctx: Context) {
        val wm = WorkManager.getInstance(ctx)
        if (!enabled) {
            wm.cancelUniqueWork("push")
            return
        }
        val req = PeriodicWorkRequestBuilder<PushWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an existing job and its timing untouched when schedule is called again.
        wm.enqueueUniquePeriodicWork("push", ExistingPeriodicWorkPolicy.KEEP, req)
    }
}
