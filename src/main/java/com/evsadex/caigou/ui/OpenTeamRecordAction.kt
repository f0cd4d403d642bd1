/*
 * Same pattern for team records: invoking it pushes a "mate:" route with the team record's id.
 */
package com.evsadex.caigou.ui

import com.evsadex.caigou.TeamRecord

internal class OpenTeamRecordAction(
    private val nav: NavStack,
    private val teamRecord: TeamRecord,
) : () -> Unit {
    override fun invoke() {
        nav.push("mate:" + teamRecord.id)
    }
}
