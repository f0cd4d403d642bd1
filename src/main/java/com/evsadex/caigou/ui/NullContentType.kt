package com.evsadex.caigou.ui

/**
 * Returns null for any argument, including null, and never reads item.
 */
object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
