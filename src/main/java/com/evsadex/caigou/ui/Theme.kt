/*
 * Holds the app's only palette and builds the Material 3 light scheme from it. The top-level
 * capitalised names and their lowercase twins read C's fields through getters, so every colour
 * name resolves to a value held in C. JvmName keeps each pair's JVM getters apart.
 */
package com.evsadex.caigou.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 调色板：全应用唯一的颜色定义，其他颜色名都指向这里。 */
object C {
    val bg = Color(0xFFF2F2F7)        // 分组列表底色
    val white = Color.White
    val ink = Color(0xFF1C1C1E)
    /**
     * text and navTxt alias ink, and inputBg2 aliases white, so changing the base value changes
     * all of them.
     */
    val text = ink
    val navTxt = ink
    val gray = Color(0xFF8E8E93)
    val inputBg = Color(0xFFE5E5EA)
    val inputBg2 = white
    val green = Color(0xFF1E9E5A)
    val greenDk = Color(0xFF146C3E)
    val red = Color(0xFFE5484D)
    val redDk = Color(0xFFB42318)
    val orange = Color(0xFFF08C00)
    val indigo = Color(0xFF5856D6)
    val purple = Color(0xFF6E56CF)
    val purple2 = Color(0xFF8E7CF0)
}

val Red get() = C.red
val Green get() = C.green
val Orange get() = C.orange
val Indigo get() = C.indigo
val Ink get() = C.ink
// 小写别名（JvmName 避免与大写名的 getter 重名）
val red @JvmName("redLc") get() = C.red
val green @JvmName("greenLc") get() = C.green
val orange @JvmName("orangeLc") get() = C.orange
val indigo @JvmName("indigoLc") get() = C.indigo

/** 应用主题：浅色方案，取自调色板。 */
@Composable
fun XbzTheme(content: @Composable () -> Unit) {
    // Only eight scheme roles are set here; every other role keeps lightColorScheme's default.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = C.purple,
            secondary = C.indigo,
            error = C.red,
            background = C.bg,
            onBackground = C.ink,
            surface = C.white,
            onSurface = C.ink,
            onSurfaceVariant = C.gray,
        ),
        content = content,
    )
}
