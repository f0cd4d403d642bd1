package com.evsadex.caigou

import android.net.Uri

import kotlin.text.Regex

/** Android 原生 QQ 资料互联：
 *    - enterprise  →  mqqwpa://im/chat?chat_type=wpa&uin={qq}&version=1&src_type=web
 *    - personal    →  mqqapi://card/show_pslcard?src_type=internal&version=1&uin={qq}&card_type=person&source=sharecard */
object QQLink {
    /**
     * Group 2 is the 5–12 digit number after uin= or qq=.
     */
    private val uinRe = Regex("""(uin|qq)=(\d{5,12})""")

    /** 从 QQ 链接中取出号码。接受：
     *  - scheme 为 tencent / mqq / mqqwpa / mqqapi / tim
     *  - host 为 wpa.qq.com、wpa1.qq.com、wpa.b.qq.com 或 *.wpa.qq.com
     *  - host 以 qidian.qq.com 结尾且链接中带 uin= */
    fun uin(url: Uri): String? {
        val scheme = url.scheme.orEmpty().lowercase()
        val host = url.host.orEmpty().lowercase()
        val raw = url.toString()
        val qqScheme = scheme in setOf("tencent", "mqq", "mqqwpa", "mqqapi", "tim")
        // qidian hosts only count when the link carries uin=.
        val isWpaHost = host == "wpa.qq.com" || host == "wpa1.qq.com" || host == "wpa.b.qq.com" ||
            host.endsWith(".wpa.qq.com") || (host.endsWith("qidian.qq.com") && raw.contains("uin="))
        if (!qqScheme && !isWpaHost) return null
        // Searches the whole URL string, so the first match anywhere wins.
        return uinRe.find(raw)?.groupValues?.get(2)
    }

    fun isEnterprise(url: Uri): Boolean {
        val raw = url.toString().lowercase()
        // Any link containing "qidian" in any case counts as enterprise.
        return raw.contains("qidian")
    }

    /** 安卓端拼接的原生 QQ scheme。 */
    fun appURL(qq: String, enterprise: Boolean): Uri =
        if (enterprise) {
            // qq is inserted as is, so it should be digits only, as uin() returns.
            Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=$qq&version=1&src_type=web")
        } else {
            Uri.parse("mqqapi://card/show_pslcard?src_type=internal&version=1&uin=$qq&card_type=person&source=sharecard")
        }
}
