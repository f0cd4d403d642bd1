package com.evsadex.caigou

/** 弹窗浏览器要打开的网页：地址 + 所属站点 key。 */
data class SheetItem(val url: String, val site: String)
