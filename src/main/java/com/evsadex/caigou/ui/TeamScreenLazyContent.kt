/*
 * Renders the team screen body as one lazy list whose items depend on whether the store currently
 * has team info. The class owns no state: it holds the screen's MutableState values and passes
 * them on to the section composables. Sections that receive the same holder, such as busy or
 * error, therefore see each other's writes. invoke takes the Scaffold padding and applies it
 * before fillMaxSize.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evsadex.caigou.TeamMember
import com.evsadex.caigou.TeamStore

import kotlinx.coroutines.CoroutineScope

// Scaffold body of the team screen: team details when joined, join/create form otherwise.
internal class TeamScreenLazyContent(
    private val team: TeamStore,
    private val cs: CoroutineScope,
    private val nav: NavStack,
    private val inviteNote: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val inviteMsg: MutableState<String>,
    private val newCode: MutableState<String>,
    private val error: MutableState<String>,
    private val kick: MutableState<TeamMember?>,
    private val confirmLeave: MutableState<Boolean>,
    private val mode: MutableIntState,
    private val code: MutableState<String>,
    private val teamName: MutableState<String>,
    private val myName: MutableState<String>,
    private val shareOld: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(pad: PaddingValues) {
        // Read once so the same value drives the remember key and the branch below; the list
        // content is rebuilt only when info, cs, team or nav differs by equality.
        val info = team.info
        LazyColumn(
            modifier = Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(bottom = 32.dp),
            content =
                remember<LazyListScope.() -> Unit>(info, cs, team, nav) {
                    {
                        if (info != null) {
                            // with makes the TeamInfoItem the receiver, so its invoke renders the
                            // header item.
                            item { with(TeamInfoItem(info)) { invoke() } }
                            // Only a role exactly equal to "owner" shows invite controls; any
                            // other value, including other casing or null, skips this item.
                            if (info.role == "owner") {
                                item {
                                    InviteSection(
                                        scope = cs,
                                        store = team,
                                        nav = nav,
                                        info = info,
                                        inviteNote = inviteNote,
                                        busy = busy,
                                        inviteMsg = inviteMsg,
                                        newCode = newCode,
                                        error = error,
                                    )
                                }
                            }
                            // Sync and members items always follow for any joined team; kick is
                            // handed over so picking a member can set it.
                            item { TeamSyncItem(info, team, cs) }
                            item { TeamMembersItem(info, kick) }
                            // The content object goes straight into the content parameter instead
                            // of being wrapped in a lambda like the other items.
                            item(content = TeamScreenItemContent(cs, team, info, confirmLeave, error))
                        } else {
                            // With no team info, a hint item comes before the join or create form.
                            item { TeamScreenNoTeamHint() }
                            item {
                                // The section is built first and then invoked with this item's
                                // scope as its argument.
                                TeamScreenModeSection(
                                    scope = cs,
                                    store = team,
                                    mode = mode,
                                    code = code,
                                    teamName = teamName,
                                    myName = myName,
                                    shareOld = shareOld,
                                    busy = busy,
                                    error = error,
                                )(this)
                            }
                        }
                    }
                },
        )
    }
}
