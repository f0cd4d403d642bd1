/*
 * Lists each AccountSite with its saved user name, then an auto-fill switch and a logout row.
 * Tapping logout only sets confirmLogout to true, so the caller owns the confirmation dialog and
 * the cleared flag that shows the notice row.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.evsadex.caigou.AccountSite
import com.evsadex.caigou.Accounts
import com.evsadex.caigou.AppState

/** 账号密码 Group —— 各网站账号行 + 自动填入开关 + 退出登录 */
@Composable
internal fun ColumnScope.AccountsGroupContent(
    nav: NavStack,
    confirmLogout: MutableState<Boolean>,
    cleared: MutableState<Boolean>,
) {
    val av = AppState.accountsVersion   // 作为 remember 的 key：变化时重新读取账号
    AccountSite.entries.forEach { site ->
        val acc = remember(av, site) { Accounts.load(site) }
        RowItem(
            title = site.label,
            value = acc.user.ifEmpty { "未设置" },
            onClick = remember(nav, site) { { nav.push("account:${site.key}") } }
        )
    }
    SwitchRow("打开登录页时自动填入",
        AppState.autoFill,
        onCheckedChange = { AppState.changeAutoFill(it) })
    RowItem("退出所有网站的登录",
        titleColor = red,
        onClick = { confirmLogout.value = true })
    if (cleared.value)
        RowItem("已退出 · 网站需重新登录",
            titleColor = MaterialTheme.colorScheme.onSurfaceVariant)
}
