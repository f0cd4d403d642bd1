/*
 * Stores one optional account per site as a JSON string under acc_ plus the site key. load falls
 * back to an empty SiteAccount when nothing is stored, and saved calls load once for every site.
 */
package com.evsadex.caigou

import com.evsadex.caigou.core.JB
import com.evsadex.caigou.core.Js
import com.evsadex.caigou.core.s

/**
 * 网站账号（可选），以 JSON 存于 SecureStore。键：acc_<site.key>。
 */
object Accounts {

    fun load(site: AccountSite): SiteAccount =
        SecureStore.get("acc_${site.key}")?.let { Js.obj(it) }?.let {
            SiteAccount(it.s("user"), it.s("pass"), it.s("company"))
        } ?: SiteAccount()

    fun save(a: SiteAccount, site: AccountSite) {
        // An empty account removes the stored entry instead of writing blank fields.
        if (a.isEmpty) { SecureStore.remove("acc_${site.key}"); return }
        SecureStore.put("acc_${site.key}", JB().apply {
            put("user", a.user); put("pass", a.pass); put("company", a.company)
        }.build().toString())
    }

    fun delete(site: AccountSite) { SecureStore.remove("acc_${site.key}") }

    /** 用户名和密码都已存的站点 key。 */
    fun saved(): Map<String, Boolean> =
        AccountSite.entries.mapNotNull { s ->
            val acc = load(s)
            if (acc.user.isNotEmpty() && acc.pass.isNotEmpty()) s.key to true else null
        }.toMap()
}
