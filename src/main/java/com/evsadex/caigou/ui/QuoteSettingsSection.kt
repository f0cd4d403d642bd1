/*
 * Adds one lazy-list item with the quote-settings title, the template group bound to the caller's
 * template state, and a footnote on QQ quoting.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/** 询价设置 Section —— QQ 询价逻辑的说明 + 可编辑话术模板 */
internal fun LazyListScope.quoteSettingsSection(
    template: MutableState<String>,
) {
    item {
        SectionTitle("询价设置")
        Group {
            TemplateGroupContent(template)
        }
        Footnote("在 IC 交易网轻点“QQ 询价”：自动记入询价台账；企业 QQ 直接打开会话并复制话术（{型号} 替换为当前型号），个人 QQ 复制号码并打开资料卡。消息由你本人发送。")
    }
}
