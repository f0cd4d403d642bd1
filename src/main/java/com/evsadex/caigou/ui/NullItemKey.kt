/*
 * The return type narrows to Nothing?, so no other value can come back.
 */
package com.evsadex.caigou.ui

/**
 * 列表项的默认键：总是 null
 */
private class NullItemKey : ((Any?) -> Any?) {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
