/*
 * Double tap toggles the shared scale between 1 and 2.5, and clears the pan offset whenever the
 * scale resets.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/** 双击在放大（2.5 倍）与还原之间切换，还原时偏移归零。 */
suspend fun PointerInputScope.detectTapToggleZoom(scale: MutableFloatState, offset: MutableState<Offset>) {
    // Any scale above 1, such as a pinched 4.0, goes back to 1 rather than to 2.5.
    detectTapGestures(onDoubleTap = {
        if (scale.floatValue > 1f) { scale.floatValue = 1f; offset.value = Offset.Zero }
        else scale.floatValue = 2.5f
    })
}
