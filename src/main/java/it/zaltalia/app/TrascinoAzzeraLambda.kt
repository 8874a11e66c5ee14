/*
 * Resets the shared drag offset to zero, which puts the dragged message back in place.
 */
package it.zaltalia.app

import androidx.compose.runtime.MutableState

/** onDragCancel: azzera lo spostamento. */
internal class TrascinoAzzeraLambda(
    private val trascinato: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        trascinato.value = 0f
    }
}
