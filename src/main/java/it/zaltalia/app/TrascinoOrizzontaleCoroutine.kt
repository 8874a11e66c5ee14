/*
 * Starts horizontal drag detection on a message row, with three handlers that share one offset
 * state.
 */
package it.zaltalia.app

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState

/** Trascinamento verso destra per rispondere. */
internal suspend fun androidx.compose.ui.input.pointer.PointerInputScope.trascinoOrizzontale(
    riga: Riga,
    trascinato: MutableState<Float>,
    rispostaA: MutableState<Riga?>,
) {
    // Drags grow the offset and a cancel zeroes it, while the release handler also receives the
    // row and the reply target.
    detectHorizontalDragGestures(
        onDragEnd = ChatNativaConversazioneRilascio(riga, trascinato, rispostaA),
        onHorizontalDrag = TrascinoDeltaLambda(trascinato),
        onDragCancel = TrascinoAzzeraLambda(trascinato),
    )
}
