/*
 * Keeps one tab's route stack as observable Compose state. The last entry is the current route,
 * and pop on an empty stack does nothing.
 */
package com.evsadex.caigou.ui

import androidx.compose.runtime.mutableStateListOf

/** 单个 tab 的导航栈（路由字符串列表）。 */
class NavStack {
    val stack = mutableStateListOf<String>()
    val top: String? get() = stack.lastOrNull()
    fun push(r: String) { stack.add(r) }
    fun pop() { if (stack.isNotEmpty()) stack.removeAt(stack.size - 1) }
    fun clear() { stack.clear() }
}
