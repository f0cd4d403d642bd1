/*
 * Adapts a per-item key function to index lookup; out-of-range indexes throw.
 */
package com.evsadex.caigou.ui

private class TeamInviteKeyAt(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
