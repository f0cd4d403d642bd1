/*
 * Lists the sites whose accounts can be stored, each with a storage key, a label and a domain, and
 * maps a host name back to its site.
 */
package com.evsadex.caigou

/** 可存账号的站点；domain 用于按 host 反查站点。 */
enum class AccountSite(val key: String, val label: String, val domain: String) {
    IC("ic", "IC 交易网", "ic.net.cn"),
    SZLCSC("szlcsc", "立创商城", "szlcsc.com"),
    ICKEY("ickey", "云汉芯城", "ickey.cn"),
    BOMMAN("bomman", "圣禾堂", "bomman.com"),
    DIGIKEY("digikey", "得捷", "digikey.cn"),
    MOUSER("mouser", "贸泽", "mouser.cn");

    /** 登录提示文案：IC 交易网与其余站点的触发方式不同。 */
    val note: String get() = if (this == IC) "首页轻点“登录”或搜索要求登录时，登录页自动填入" else "“比价”中显示“需登录”时轻点打开网站，登录页自动填入"

    companion object {
        /** 由 host 匹配站点：等于 domain 或以 .domain 结尾。 */
        fun matching(host: String): AccountSite? {
            val h = host.lowercase()
            // The first match in declaration order wins. For example, "m.szlcsc.com" gives SZLCSC,
            // but "xszlcsc.com" gives null because a dot must come before the domain.
            return entries.firstOrNull { h == it.domain || h.endsWith(".${it.domain}") }
        }
    }
}
