/*
 * Renders a Material 3 bottom bar with one item per entry in tabs, highlighting the item whose key
 * equals tab. The selection itself lives in AppState.tab, so this composable only reads it and
 * writes to it.
 */
package com.evsadex.caigou.ui

import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.evsadex.caigou.AppState

/**
 * 主页底部 Tab 栏：watch 有变更时挂数字角标；
 * 点当前 tab 清空其导航栈，否则切换 tab。
 */
@Composable
fun MainScreenTabBar(tab: String) {
  NavigationBar {
    // Read once before the loop so every item sees the same count; only the "watch" item uses it,
    // and a count of zero or less shows no badge.
    val changedCount = AppState.watches.changedCount
    for (def in tabs) {
      // Tapping the selected tab clears its navigation stack instead of switching tab.
      NavigationBarItem(
        selected = tab == def.key,
        onClick = {
          if (tab == def.key) Nav.of(def.key).clear()
          else AppState.tab = def.key
        },
        icon = {
          val badge = def.key == "watch" && changedCount > 0
          if (badge) BadgedBox(badge = { Badge { Text("$changedCount") } }) {
            // The selected item draws selectedIcon and the others draw icon; the else branch draws
            // the same icon without the badge wrapper.
            Icon(if (tab == def.key) def.selectedIcon else def.icon, contentDescription = null)
          } else {
            Icon(if (tab == def.key) def.selectedIcon else def.icon, contentDescription = null)
          }
        },
        label = {
          Text(
            def.label,
            fontSize = if (narrow()) 11.sp else 12.sp,
            letterSpacing = 0.sp,
            softWrap = false,
            maxLines = 1,
          )
        },
      )
    }
  }
}
