/*
 * Handles a tap on the video row by flagging the download as running, then downloading on an IO
 * coroutine.
 */
package it.zaltalia.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ScaricaClickLambda(
    private val ambito: CoroutineScope,
    private val prendo: MutableState<Boolean>,
    private val voce: Voce,
    private val riga: Riga,
    private val casa: ChatNativa,
) : () -> Unit {
    override fun invoke() {
        // This is set first so the row disables clicks before a second tap can start another
        // download.
        MessaggioFilmatoLambda.impostaScarico(prendo, true)
        ambito.launch(Dispatchers.IO) {
            scaricaFilmato(voce, riga, casa, prendo)
        }
    }
}
