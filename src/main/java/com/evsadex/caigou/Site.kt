package com.evsadex.caigou

import android.net.Uri

/** IC 交易网的地址规则。 */
object Site {
    /** 型号按 URL 编码，用于路径和查询参数 */
    fun enc(s: String): String = Uri.encode(s)

    /** 桌面版搜索结果页 */
    fun searchURL(pn: String): String = "https://www.ic.net.cn/search/${enc(pn)}.html"

    /** IC 交易网除手机站 m.ic.net.cn 外都按桌面样式加载；其他网站用手机样式 */
    fun wantsDesktop(url: Uri): Boolean {
        val h = url.host?.lowercase() ?: return false
        return (h == "ic.net.cn" || h.endsWith(".ic.net.cn")) && h != "m.ic.net.cn"
    }
}
