package it.zaltalia.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun conversazioneReagisci(scope: kotlinx.coroutines.CoroutineScope, quando: MutableState<Riga?>, voce: Voce, righe: MutableState<List<Riga>>, lettoFinoA: MutableState<Double>, nomeAltro: MutableState<String>, riga: Riga, segno: String) {
    // The selected row is cleared before the request starts, so the menu closes even if the call
    // later fails.
    conversazioneLambda107(quando, null)
    // The server call runs on the IO dispatcher, but the reload runs back on the scope's own
    // context, only after the reaction call returns.
    scope.launch { withContext(Dispatchers.IO) { reagisciSulServer(voce, riga, segno) }; conversazioneRicarica(voce, righe, lettoFinoA, nomeAltro) }
}
private fun conversazioneElimina(scope: kotlinx.coroutines.CoroutineScope, quando: MutableState<Riga?>, voce: Voce, righe: MutableState<List<Riga>>, lettoFinoA: MutableState<Double>, nomeAltro: MutableState<String>, riga: Riga, perTutti: Boolean) {
    conversazioneLambda107(quando, null)
    scope.launch { withContext(Dispatchers.IO) { eliminaSulServer(voce, perTutti, riga) }; conversazioneRicarica(voce, righe, lettoFinoA, nomeAltro) }
}
/** Manda un filmato; se non resta alcun guaio, ricarica la conversazione. */
internal fun conversazioneMandaVideo(scope: kotlinx.coroutines.CoroutineScope, guaio: MutableState<String>, voce: Voce, righe: MutableState<List<Riga>>, lettoFinoA: MutableState<Double>, nomeAltro: MutableState<String>, bytes: ByteArray, tipo: String) {
    scope.launch {
        // The progress text is placed in guaio and stays there until line 22 replaces it, so it
        // blocks nothing.
        conversazioneLambda83(guaio, "Mando il filmato…")
        val p = withContext(Dispatchers.IO) { inviaVideoSulServer(voce, bytes, tipo) }
        // Any reply other than code 200 counts as a failure: the server's non-empty "errore" text
        // is shown, otherwise a fixed message. A null reply also falls back to the fixed message.
        conversazioneLambda83(guaio, if (p?.codice == 200) "" else p?.corpo?.optString("errore")?.takeIf { it.isNotEmpty() } ?: "Filmato non mandato.")
        // The guaio state doubles as the success flag, so an empty value after the send is the
        // only path that reloads the conversation.
        if (conversazioneLambda82(guaio).isEmpty()) conversazioneRicarica(voce, righe, lettoFinoA, nomeAltro)
    }
}
/** Manda una foto; se va a buon fine ricarica, altrimenti mostra il guaio. */
internal fun conversazioneMandaFoto(scope: kotlinx.coroutines.CoroutineScope, guaio: MutableState<String>, voce: Voce, righe: MutableState<List<Riga>>, lettoFinoA: MutableState<Double>, nomeAltro: MutableState<String>, jpeg: ByteArray) {
    scope.launch {
        // Any earlier error is cleared first. On success nothing is written, so the field stays
        // empty.
        conversazioneLambda83(guaio, "")
        val p = withContext(Dispatchers.IO) { inviaFotoSulServer(voce, jpeg) }
        if (p?.codice == 200) conversazioneRicarica(voce, righe, lettoFinoA, nomeAltro)
        else conversazioneLambda83(guaio, p?.corpo?.optString("errore")?.takeIf { it.isNotEmpty() } ?: "Fotografia non mandata.")
    }
}
