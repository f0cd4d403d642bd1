/*
 * Adds one lazy-list item that stacks the sync group and its footnote, an optional reset group,
 * and the accounts group. Every flag and message arrives as MutableState from the caller, which
 * owns the dialogs and coroutine scope. This function only passes that state through to the child
 * groups.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evsadex.caigou.SyncStore
import kotlinx.coroutines.CoroutineScope

internal fun LazyListScope.syncSection(
    sync: SyncStore,
    cs: CoroutineScope,
    busy: MutableState<Boolean>,
    pairing: MutableState<Boolean>,
    syncMsg: MutableState<String>,
    confirmReset: MutableState<Boolean>,
    confirmResetJoin: MutableState<Boolean>,
    nav: NavStack,
    confirmLogout: MutableState<Boolean>,
    cleared: MutableState<Boolean>,
) {
    item {
        SectionTitle("账号与同步")
        Group {
            MeScreenSyncSection(sync, cs, busy, pairing, syncMsg, confirmReset)
        }
        Footnote("询价台账、库存与价格监控、监控变化记录在同一解锁码的浏览器扩展与手机之间端到端加密同步。" +
                "同步密钥只保存在设备上，服务器（包括开发者）无法解密；新设备需输入已同步设备上显示的配对码。")
        // Shown only when sync.status is exactly "pair"; any other status skips this spacer, group
        // and footnote.
        if (sync.status == "pair") {
            Spacer(Modifier.height(8.dp))
            Group {
                ResetSyncItem(busy, confirmResetJoin)
            }
            Footnote("之前开启同步的设备已不可用（换了手机、换了解锁码、卸载了 App）时使用：本机生成新的配对码，" +
                    "云端旧的同步数据会被删除并由本机重新上传，浏览器扩展需输入新配对码。各设备本机数据不受影响。")
        }
        // 账号与密码 Section
        Spacer(Modifier.height(8.dp))
        // The accounts group is part of the same item as sync, so the two always scroll and
        // recompose together.
        Group {
            AccountsGroupContent(nav, confirmLogout, cleared)
        }
        Footnote("网站账号与密码仅保存在本机（Android Keystore 加密），不上传、不进入云备份；仅在对应网站自身的登录页填入，验证码需自行完成。退出登录不会删除已保存的账号。")
    }
}
