/*
 * Performs the submission chosen by mode: 0 joins with the code, any other value creates a team
 * with the entered name, and both pass the nickname and sharing flag.
 */
package com.evsadex.caigou.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.evsadex.caigou.TeamStore
import kotlinx.coroutines.CoroutineScope

/** 提交加入 / 创建，结果写入错误信息 */
internal class JoinOrCreateAction(
    private val team: TeamStore,
    private val mode: MutableIntState,
    private val code: MutableState<String>,
    private val myName: MutableState<String>,
    private val shareOld: MutableState<Boolean>,
    private val teamName: MutableState<String>,
    private val error: MutableState<String>,
    private val busy: MutableState<Boolean>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val r = if (mode.intValue == 0)
            team.join(code.value, myName.value, shareOld.value)
        else
            team.create(teamName.value, myName.value, shareOld.value)
        // A null result becomes an empty string, which clears the message; busy is reset once the
        // call returns.
        error.value = r.orEmpty(); busy.value = false
    }
}
