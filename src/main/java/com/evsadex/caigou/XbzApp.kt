/*
 * Sets up the application: it stores the application context, initializes AppState, creates the
 * notification channel and schedules PushInbox.
 */
package com.evsadex.caigou

import android.app.Application
import android.content.Context
import androidx.work.Configuration

/** Application 单例 — 提供全局 Context 访问 */
class XbzApp : Application(), Configuration.Provider {
    // WorkManager 按需初始化：宿主未运行 InitializationProvider 时（如 Robolectric）也能取到实例
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // This is assigned before the init calls below, so each of them can already read
        // XbzApp.ctx.
        ctx = applicationContext
        AppState.init()
        Notify.channel(this)
        PushInbox.schedule(this)
    }

    companion object {
        lateinit var ctx: Context
            private set
    }
}
