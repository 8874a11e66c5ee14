/*
 * Accumulates horizontal drag movement into the shared offset state.
 */
package it.zaltalia.app

import androidx.compose.runtime.MutableState

/** onHorizontalDrag: accumula il trascinamento (solo verso destra). */
internal class TrascinoDeltaLambda(
    private val trascinato: MutableState<Float>,
) : (androidx.compose.ui.input.pointer.PointerInputChange, Float) -> Unit {
    override fun invoke(
        change: androidx.compose.ui.input.pointer.PointerInputChange,
        delta: Float,
    ) {
        // Leftward deltas are dropped rather than subtracted, so the offset only grows: moves of
        // 30, -10 and 20 give 50.
        if (delta > 0f) {
            trascinato.value = trascinato.value + delta
        }
    }
}
