/*
 * Turns a per-item key function into an index lookup; an index outside the list makes List.get
 * throw.
 */
package com.evsadex.caigou.ui

/**
 * 按索引取列表项的键
 */
private class ItemKeyLookup<T1 : ((item: Any?) -> Any?)>(
    private val key: T1,
    private val items: List<Any?>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
