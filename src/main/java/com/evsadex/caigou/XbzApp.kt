package com.evsadex.caigou

import android.app.Application
import android.content.Context

/** Application 单例 — 提供全局 Context 访问 */
class XbzApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ctx = applicationContext
        AppState.init()
        Notify.channel(this)
        PushInbox.schedule(this)
    }

    companion object {
        /**
         * Reading it before onCreate assigns it throws; only this class sets it.
         */
        lateinit var ctx: Context
            private set
    }
}
