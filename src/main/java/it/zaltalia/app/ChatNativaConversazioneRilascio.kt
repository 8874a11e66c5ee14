/*
 * Runs when a swipe on a message row ends and marks that row as the reply target if it was dragged
 * far enough.
 */
package it.zaltalia.app

import androidx.compose.runtime.MutableState

internal class ChatNativaConversazioneRilascio(private val r: Riga, private val trascinato: MutableState<Float>, private val rispostaA: MutableState<Riga?>) : Function0<Unit> {
    override operator fun invoke() {
        // The check is strictly greater than 130: a drag of 131 selects the row, 130 does not.
        if (trascinato.value > 130f) rispostaA.value = r
        trascinato.value = 0f
    }
}
