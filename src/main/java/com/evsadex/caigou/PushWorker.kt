/*
 * Runs one PushInbox fetch each WorkManager period and always reports success, because fetch
 * handles its own errors.
 */
package com.evsadex.caigou

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** WorkManager 后台拉取：约 15 分钟一次，拉到新告警即发通知。 */
class PushWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        PushInbox.fetch()
        return Result.success()
    }
}
