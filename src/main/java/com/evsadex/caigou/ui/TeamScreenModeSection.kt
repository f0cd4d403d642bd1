package com.evsadex.caigou.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.evsadex.caigou.TeamStore

import kotlinx.coroutines.CoroutineScope

/**
 * Renders one list item of the team screen. All state is owned by the caller and passed in, so
 * edits here are visible to the join or create action and to the caller.
 */
internal class TeamScreenModeSection(
    private val scope: CoroutineScope,
    private val store: TeamStore,
    private val mode: MutableIntState,
    private val code: MutableState<String>,
    private val teamName: MutableState<String>,
    private val myName: MutableState<String>,
    private val shareOld: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(
            Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                // Choosing a segment writes to mode, which picks the field shown below.
                TeamScreenModeButtons(mode = mode)()
            }
            // Mode 0 asks for a team code, the other mode for a team name
            if (mode.intValue == 0) {
                // The code field uses monospace, upper-case input, no autocorrect and an ASCII
                // keyboard, so the code is entered exactly as typed.
                OutlinedTextField(
                    value = code.value,
                    onValueChange = { code.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = TeamFormLabels.codeLabel,
                    placeholder = TeamFormLabels.codePlaceholder,
                    singleLine = true,
                    textStyle = LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Ascii
                    )
                )
            } else {
                OutlinedTextField(
                    value = teamName.value,
                    onValueChange = { teamName.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = TeamFormLabels.teamNameLabel,
                    singleLine = true
                )
            }
            // Your own name is asked for in both modes.
            OutlinedTextField(
                value = myName.value,
                onValueChange = { myName.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = TeamFormLabels.myNameLabel,
                singleLine = true
            )
            // The text's weight(1f) takes the remaining width, which keeps the switch at the row's
            // end.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "把以前的记录也共享出去",
                    modifier = Modifier.weight(1f)
                )
                Switch(
                    checked = shareOld.value,
                    onCheckedChange = { shareOld.value = it })
            }
            // Busy goes true before the launch, so the button disables at once and a second tap
            // cannot start another join or create. It stays disabled until busy is set back to false.
            // The click clears the old error and saves myName to Prefs whether or not the join or
            // create succeeds.
            Button(
                onClick = JoinOrCreateClick(scope, code, myName, shareOld, store, mode, teamName, error, busy),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = !busy.value
            ) { TeamScreenButtonLabel(busy = busy, mode = mode)() }
            // An empty error string means there is no error. The text shows only when it is
            // non-empty.
            if (error.value.length > 0) Text(
                error.value,
                style = MaterialTheme.typography.bodySmall,
                color = red
            )
        }
    }
}
