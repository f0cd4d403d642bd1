/*
 * Adapts a per-item content-type function to an index-based lookup over a list.
 */
package com.evsadex.caigou.ui

private class TeamInviteContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
