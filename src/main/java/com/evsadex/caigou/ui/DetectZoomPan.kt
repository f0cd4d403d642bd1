/*
 * Handles one gesture per touch. Pinches, or any movement while zoomed, update the shared scale
 * and offset. A single finger at scale 1 instead builds up a downward drag, which calls onClose or
 * springs back when released.
 */
package com.evsadex.caigou.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged

/** 捏合缩放（1~6倍）+ 放大后拖动平移 + 未放大时下拉关闭。 */
suspend fun PointerInputScope.detectZoomPan(onClose: () -> Unit, scale: MutableFloatState, offset: MutableState<Offset>) {
    awaitEachGesture {
        // Passing requireUnconsumed = false lets the gesture start even if the down was already
        // consumed.
        awaitFirstDown(requireUnconsumed = false)
        var drag = 0f
        do {
            val event = awaitPointerEvent()
            val zoom = event.calculateZoom(); val pan = event.calculatePan()
            // For example, scale 2 times a zoom of 1.5 gives 3, and the result is clamped to 1..6.
            if (event.changes.size > 1 || scale.floatValue > 1f) {
                scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 6f)
                offset.value = if (scale.floatValue > 1f) offset.value + pan else Offset.Zero
                event.changes.forEach { if (it.positionChanged()) it.consume() }
            } else {
                drag += pan.y
                // The offset shows the accumulated drag clamped at 0, so pulling upward leaves the
                // content in place.
                offset.value = Offset(0f, drag.coerceAtLeast(0f))
            }
        } while (event.changes.any { it.pressed })
        // When released at scale 1, a drag beyond 300 px closes the view; otherwise the offset
        // snaps back.
        if (scale.floatValue <= 1f) { if (drag > 300f) onClose() else offset.value = Offset.Zero }
    }
}
