/*
 * Turns the join/create button press into a no-argument function. Invoking it hands the captured
 * states to onAction. onAction marks the screen busy, clears the old error and saves the nickname
 * under the "teamMyName" preference. It then launches JoinOrCreateAction in the given scope, which
 * later writes the new error and turns busy off, so the reset steps must come before the launch.
 */
package com.evsadex.caigou.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.evsadex.caigou.Prefs
import com.evsadex.caigou.TeamStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 按钮点击：加入 / 创建 */
internal class JoinOrCreateClick(
    private val scope: CoroutineScope,
    private val code: MutableState<String>,
    private val myName: MutableState<String>,
    private val shareOld: MutableState<Boolean>,
    private val team: TeamStore,
    private val mode: MutableIntState,
    private val teamName: MutableState<String>,
    private val error: MutableState<String>,
    private val busy: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = onAction(scope, code, myName, shareOld, team, mode, teamName, error, busy)
}

/** 置忙、清空旧错误、记住昵称，再在后台提交加入 / 创建 */
private fun onAction(
    scope: CoroutineScope, code: MutableState<String>, myName: MutableState<String>,
    shareOld: MutableState<Boolean>, team: TeamStore, mode: MutableIntState,
    teamName: MutableState<String>, error: MutableState<String>, busy: MutableState<Boolean>,
) {
    // Set before launching so the button label shows a spinner until JoinOrCreateAction resets it.
    busy.value = true
    error.value = ""
    Prefs.set("teamMyName", myName.value)
    scope.launch {
        JoinOrCreateAction(
            team,
            mode,
            code,
            myName,
            shareOld,
            teamName,
            error,
            busy
        )(this)
    }
}
