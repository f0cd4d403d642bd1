package com.evsadex.caigou.ui

import com.evsadex.caigou.core.Record
import kotlin.jvm.functions.Function0

/**
 * Opens the route "record:<id>". Team records use the separate "mate:" prefix.
 */
internal class OpenRecordAction(
    private val nav: NavStack,
    private val record: Record,
) : Function0<Unit> {
    override fun invoke() {
        nav.push("record:" + record.id)
    }
}
