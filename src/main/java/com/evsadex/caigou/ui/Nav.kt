package com.evsadex.caigou.ui

/** 各 tab NavStack 注册表（按 tab key 取栈）；仅 ic / sources / records / watch / me。 */
object Nav {
    val stacks = mapOf(
        "ic" to NavStack(),
        "sources" to NavStack(),
        "records" to NavStack(),
        "watch" to NavStack(),
        "me" to NavStack(),
    )
    /**
     * getValue throws NoSuchElementException for any tab key not listed above.
     */
    fun of(tab: String): NavStack = stacks.getValue(tab)
}
