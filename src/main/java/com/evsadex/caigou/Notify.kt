/*
 * Posts high-importance alerts on one channel; tapping one opens the main activity with the extra
 * tab=watch. show takes the app context, returns without posting on API 33 and above unless
 * notification permission is granted, registers the channel again, then builds and posts the
 * notification. IDs come from a counter starting at 1000 unless the caller passes one.
 */
package com.evsadex.caigou

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** 系统通知：库存 / 价格异动告警（受 POST_NOTIFICATIONS 授权控制，未授权则静默跳过）。 */
object Notify {
    /**
     * Each call to show that relies on the default argument reads and advances this counter, even
     * when the permission check then skips the post.
     */
    private var nextId = 1000

    /**
     * Creating a channel whose ID already exists does not add a second channel, so show can call
     * this on every post.
     */
    fun channel(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel(WatchStore.CHANNEL, "库存与价格监控", NotificationManager.IMPORTANCE_HIGH))
    }

    fun show(title: String, body: String, id: Int = nextId++) {
        val ctx = XbzApp.ctx
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        channel(ctx)
        // All notifications share request code 0. With FLAG_UPDATE_CURRENT they reuse one
        // PendingIntent, whose extras are rewritten, but the extras are always the same here.
        val pi = PendingIntent.getActivity(
            ctx, 0,
            Intent(ctx, MainActivity::class.java).putExtra("tab", "watch").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = NotificationCompat.Builder(ctx, WatchStore.CHANNEL)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(title).setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true).setContentIntent(pi).build()
        // Catching SecurityException here means a revoked permission never reaches the caller as a
        // crash.
        try {
            NotificationManagerCompat.from(ctx).notify(id, n)
        } catch (_: SecurityException) {
            // 用户关闭通知权限等情况，静默跳过
        }
    }
}
