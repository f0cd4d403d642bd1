package com.evsadex.caigou.ui

/**
 * Returns null for any argument, including null, and never reads p1.
 */
object NullKeyLambda : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
