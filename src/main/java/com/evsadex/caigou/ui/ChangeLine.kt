package com.evsadex.caigou.ui

/** 单行变更（标签 + 值 + tone） */
internal data class ChangeLine(val label: String, val values: String, val tone: Int)
