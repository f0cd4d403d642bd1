package com.evsadex.caigou.ui

/** 变更展示分组（标题 + 行列表） */
internal data class ChangeGroup(val title: String, val lines: List<ChangeLine>)
