/*
 * Labels a QQ number "enterprise" when it starts with any listed prefix, otherwise "personal".
 * Length and digits are not checked.
 */
package com.evsadex.caigou

/** QQ 号段分类：以下列号段开头的视为企业号，其余默认为个人。 */
object QQPrefix {
    val enterprise = listOf(
        "800", "400",
        "2355", "2843", "2851", "2852", "2853",
        "2880", "2881", "2882", "2883", "2884", "2885",
        "3003", "3004", "3007", "3008", "3009",
    )

    fun guessType(qq: String): String =
        if (enterprise.any { qq.startsWith(it) }) "enterprise" else "personal"
}
