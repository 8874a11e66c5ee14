/*
 * Maps the stored drag distance to a horizontal pixel offset for the dragged message.
 */
package it.zaltalia.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.min
import kotlin.math.roundToInt

/** Scostamento orizzontale del messaggio trascinato, limitato e smorzato. */
internal class PosizioneLambda(
    private val trascinato: MutableState<Float>,
) : (Density) -> IntOffset {
    /**
     * Caps the drag at 260, then scales by 0.7: 100 gives 70, and 400 gives 182.
     */
    override fun invoke(density: Density): IntOffset =
        IntOffset(
            (min(trascinato.value, 260f) * 0.7f).roundToInt(),
            0,
        )
}
