/*
 * Turns numbers into display strings: grouped integers, and yuan prices whose decimal places
 * shrink as the value grows.
 */
package com.evsadex.caigou.core

import java.text.DecimalFormat
import java.util.Locale

/** n：千分位整数（12345.6 -> "12,346"）；p：价格，按量级保留 2/3/4 位小数并去掉尾零，<=0 返回 "" */
object Fmt {
    fun n(v: Double): String = DecimalFormat("#,##0").format(v) // 按默认 Locale 成组
    fun p(v: Double): String {
        if (v <= 0.0) return ""
        var s = (if (v >= 100) "%.2f" else if (v >= 1) "%.3f" else "%.4f").format(Locale.US, v)
        // Trailing zeros, then a dangling point, are dropped only while a point remains, so 100
        // becomes "100.00" and then "100", and 12.5 becomes "12.500" and then "12.5".
        while (s.contains('.') && (s.endsWith("0") || s.endsWith("."))) s = s.dropLast(1)
        return "¥" + s
    }
}
