package com.evsadex.caigou.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.evsadex.caigou.TeamStore
import kotlinx.coroutines.CoroutineScope

/** 按钮点击：加入 / 创建 */
internal class TeamScreenActionLambda(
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
    /**
     * Forwards every captured state to onAction unchanged; being a () -> Unit, this class can be
     * passed wherever a click callback is expected.
     */
    override fun invoke() = onAction(scope, code, myName, shareOld, team, mode, teamName, error, busy)
}
