/*
 * Callable object that pushes a "record:" route with the record id onto the nav stack.
 */
package com.evsadex.caigou.ui

import com.evsadex.caigou.core.Record

internal class OpenRecordAction(
    private val nav: NavStack,
    private val record: Record,
) : () -> Unit {
    override fun invoke() {
        nav.push("record:" + record.id)
    }
}
