package com.evsadex.caigou

/** 某站点保存的登录账号（用户名、密码、公司名）。 */
data class SiteAccount(val user: String = "", val pass: String = "", val company: String = "") {
    val isEmpty: Boolean get() = user.isEmpty() && pass.isEmpty() && company.isEmpty()
}
