/*
 * Fills the current page's login form with the account saved for its host by calling a page-side
 * window.__icmFill function, if the page defines one.
 */
package com.evsadex.caigou.web

import android.net.Uri
import android.webkit.WebView

import com.evsadex.caigou.AccountSite
import com.evsadex.caigou.Accounts
import com.evsadex.caigou.AppState
import com.evsadex.caigou.core.Js

/**
 * 多账号自动填充（仅当该站点已存账号密码、且"自动填充账号密码"开启时）。
 */
object AutoFill {
    fun fill(w: WebView) {
        if (!AppState.autoFill) return
        val host = w.url?.let { Uri.parse(it).host } ?: return
        val site = AccountSite.matching(host) ?: return
        val account = Accounts.load(site)
        // Both user and password must be set; the company may be empty and is passed as it is.
        if (account.user.isEmpty() || account.pass.isEmpty()) return
        w.evaluateJavascript(
            "window.__icmFill && window.__icmFill(" +
                Js.quote(account.user) + ", " + Js.quote(account.pass) + ", " + Js.quote(account.company) + ")",
            null,
        )
    }
}
