/*
 * Turns a per-item content-type function into the index-based form that lazy lists take.
 */
package com.evsadex.caigou.ui

/**
 * 按索引取列表项的内容类型
 */
private class ItemContentTypeLookup<T1 : ((item: Any?) -> Any?)>(
    private val contentType: T1,
    private val items: List<Any?>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
