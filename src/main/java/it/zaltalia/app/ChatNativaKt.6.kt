package it.zaltalia.app

import android.content.Intent
import android.media.MediaRecorder
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.webrtc.VideoTrack

private fun leggiRighe(state: MutableState<List<Riga>>) = state.value

private fun leggiDecimale(state: MutableState<Double>) = state.value

private fun scriviDecimale(state: MutableState<Double>, d: Double) { state.value = d }

private fun leggiLettoFinoA(state: MutableState<Double>) = state.value

private fun scriviLettoFinoA(state: MutableState<Double>, d: Double) { state.value = d }

private fun leggiNomeAltro(state: MutableState<String>) = state.value

private fun leggiCampo(state: MutableState<String>) = state.value

private fun leggiTesto(state: MutableState<String>) = state.value

private fun leggiGuaio(state: MutableState<String>) = state.value

private fun leggiInVolo(state: MutableState<List<String>>) = state.value

private fun leggiRegistratore(state: MutableState<MediaRecorder?>) = state.value

private fun leggiInterruttore(state: MutableState<Boolean>) = state.value

private fun scriviInterruttore(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun leggiContatore(state: MutableState<Int>) = state.value

private fun scriviContatore(state: MutableState<Int>, i: Int) { state.value = i }

private fun leggiIstante(state: MutableState<Long>) = state.value

private fun scriviIstante(state: MutableState<Long>, l: Long) { state.value = l }

private fun leggiRinvio(state: MutableState<Riga?>) = state.value

private fun leggiSegnale(state: MutableState<Boolean>) = state.value

private fun scriviSegnale(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun leggiRigaScelta(state: MutableState<Riga?>) = state.value

private fun leggiChiamata(state: MutableState<ChiamataNativa?>) = state.value

private fun leggiVideo(state: MutableState<VideoTrack?>) = state.value

private fun leggiAvviso(state: MutableState<String>) = state.value

private fun leggiBozza(state: MutableState<String>) = state.value

private fun leggiNota(state: MutableState<String>) = state.value

private fun leggiChiamataInCorso(state: MutableState<ChiamataNativa?>) = state.value

private fun leggiIndice(state: MutableState<Int>) = state.value

private fun scriviIndice(state: MutableState<Int>, i: Int) { state.value = i }

private fun leggiAperto(state: MutableState<Boolean>) = state.value

private fun scriviAperto(state: MutableState<Boolean>, z: Boolean) { state.value = z }

/**
 * Ricarica dalla rete le righe della conversazione: ne conserva la copia
 * grezza in Ricordo, aggiorna le righe, il punto letto e, se c'è, il nome
 * dell'altro. Se la rete non risponde lascia tutto com'è.
 */
private suspend fun conversazioneRicarica(
    voce: Voce,
    righe: MutableState<List<Riga>>,
    lettoFinoA: MutableState<Double>,
    nomeAltro: MutableState<String>
) {
    val risposta = withContext(Dispatchers.IO) {
        try { Rete.righe(voce.numero) } catch (e: Exception) { null }
    }
    // Any exception or non-200 status leaves every state untouched.
    if (risposta == null || risposta.codice != 200) return
    val grezze = risposta.corpo.optJSONArray("righe")
    // A missing "righe" array yields length 0, so the list comes out empty and the non-null
    // assertion is never reached.
    val oggetti = (0 until (grezze?.length() ?: 0)).map { grezze!!.getJSONObject(it) }
    // The raw objects are stored before mapping, so the cache keeps fields that Riga may not
    // carry.
    Ricordo.righe[voce.numero] = oggetti
    righe.value = oggetti.map { Riga(it) }
    // If "letto_fino_a" is absent, the read position resets to 0.0 instead of keeping the old
    // value.
    lettoFinoA.value = risposta.corpo.optDouble("letto_fino_a", 0.0)
    // An absent or empty name leaves the current one unchanged.
    risposta.corpo.optJSONObject("altro")?.optString("nome")?.takeIf { it.isNotEmpty() }
        ?.let { nomeAltro.value = it }
}

/** Avvia la chiamata passando per MainActivity, che apre la pagina dei
 *  messaggi di questo numero con la chiamata richiesta (voce o video). */
private fun conversazioneChiama(voce: Voce, nativa: ChatNativa, video: Boolean = false) {
    val percorso =
        "/messaggi/${voce.numero}?chiama=" + (if (video) "video" else "voce")
    nativa.startActivity(
        Intent(nativa, MainActivity::class.java)
            .putExtra("apri", percorso)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    )
}

/** Svuota il campo e apre in MainActivity la pagina dei messaggi di questo numero. */
private fun conversazioneRispondi(nativa: ChatNativa, voce: Voce, bozza: MutableState<String>) {
    bozza.value = ""
    nativa.startActivity(
        Intent(nativa, MainActivity::class.java)
            .putExtra("apri", "/messaggi/${voce.numero}")
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    )
}

/**
 * Manda un messaggio: la bolla pendente compare subito, la rete lavora nel
 * frattempo; al successo si ricarica l'intera conversazione, altrimenti si
 * mostra il guaio.
 */
private fun conversazioneManda(
    scope: CoroutineScope,
    testo: MutableState<String>,
    guaio: MutableState<String>,
    inVolo: MutableState<List<String>>,
    rinvio: MutableState<Riga?>,
    scorrimento: LazyListState,
    righe: MutableState<List<Riga>>,
    voce: Voce,
    lettoFinoA: MutableState<Double>,
    nomeAltro: MutableState<String>
) {
    val committente = testo.value.trim()
    if (committente.isEmpty()) return
    testo.value = ""
    guaio.value = ""
    // Adds the bubble before launching, so it shows even while the scroll and the request are
    // still waiting.
    inVolo.value = inVolo.value + committente
    // The quoted id is read and the quote cleared before launching, so a new reply target chosen
    // meanwhile cannot leak into this send.
    val citataId = rinvio.value?.id ?: ""
    rinvio.value = null
    scope.launch {
        // scorre fino alla bolla appena aggiunta
        val indice = leggiRighe(righe).size + leggiInVolo(inVolo).size - 1
        scorrimento.scrollToItem(indice)
        // invio in rete, con la riga citata se c'è
        val risposta = withContext(Dispatchers.IO) {
            inviaMessaggio(
                voce,
                buildMap {
                    put("testo", committente)
                    // The "risposta_a" key is sent only when a row is quoted; an empty id means no
                    // quote.
                    if (citataId.isNotEmpty()) put("risposta_a", citataId)
                }
            )
        }
        if (risposta != null && risposta.codice == 200) {
            conversazioneRicarica(voce, righe, lettoFinoA, nomeAltro)
        } else {
            // Prefers the server's "errore" text; a null response or a blank message falls back to
            // the fixed notice.
            guaio.value = risposta?.corpo?.optString("errore")?.takeIf { it.isNotEmpty() }
                ?: "Non mandato: la rete non risponde."
        }
        // la pendente esce di scena in ogni caso
        inVolo.value = inVolo.value - committente
    }
}
