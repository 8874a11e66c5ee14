@file:JvmName("ChatNativaKt")

package it.zaltalia.app

import android.media.MediaRecorder
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun conversazioneIniziaRegistrazione(
    casa: ChatNativa,
    registratore: MutableState<MediaRecorder?>,
    guaio: MutableState<String>,
    registroDa: MutableState<Long>,
    registroFermo: MutableState<Boolean>,
) {
    // Only one recorder may exist; a repeated press while recording does nothing.
    if (registratore.value != null) return
    casa.chiediMicrofono { ok ->
        if (!ok) { guaio.value = "Senza microfono niente vocali."; return@chiediMicrofono }
        try {
            // Every recording overwrites the same cache file.
            val file = File(casa.cacheDir, "vocale.m4a")
            val rec = MediaRecorder()
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setAudioEncodingBitRate(48000)
            rec.setAudioSamplingRate(44100)
            rec.setOutputFile(file.path)
            rec.prepare()
            rec.start()
            registroDa.value = System.currentTimeMillis()
            registroFermo.value = false
            registratore.value = rec
        } catch (e: Exception) {
            guaio.value = "Il microfono non parte: " + (e.message ?: "")
        }
    }
}

private fun conversazioneFermaEManda(
    scope: CoroutineScope,
    registratore: MutableState<MediaRecorder?>,
    registroFermo: MutableState<Boolean>,
    registroDa: MutableState<Long>,
    guaio: MutableState<String>,
    casa: ChatNativa,
    voce: Voce,
    righe: MutableState<List<Riga>>,
    lettoFinoA: MutableState<Double>,
    nomeAltro: MutableState<String>,
) {
    val rec = registratore.value ?: return
    // State is cleared before stopping so a second tap finds null and returns instead of stopping
    // the same recorder twice.
    registratore.value = null
    registroFermo.value = false
    // Duration is measured here, before stop() and the upload; for example 2500 ms elapsed gives
    // 2.5 seconds.
    val secondi = (System.currentTimeMillis() - registroDa.value) / 1000.0
    try {
        // stop() throws when no valid audio was captured; the finally still releases the recorder,
        // and nothing is sent.
        rec.stop()
    } catch (e: Exception) {
        return
    } finally {
        rec.release()
    }
    // Recordings under one second are dropped after the recorder is released, so the file is never
    // read.
    if (secondi < 1.0) {
        guaio.value = "Vocale troppo corto: tieni premuto."
        return
    }
    scope.launch {
        guaio.value = ""
        val bytes = withContext(Dispatchers.IO) { leggiDatoVocale(casa) } ?: run {
            guaio.value = "Vocale perso."; return@launch
        }
        val risposta = withContext(Dispatchers.IO) { inviaVocale(voce, bytes, secondi) }
        if (risposta != null && risposta.codice == 200) {
            conversazioneRicarica(voce, righe, lettoFinoA, nomeAltro)
        } else {
            // The server's "errore" text is shown when present; the fallback message appears only
            // when there was no response at all.
            guaio.value = (risposta?.corpo?.optString("errore")) ?: "Vocale non mandato."
        }
    }
}

private fun conversazioneButtaRegistrazione(registratore: MutableState<MediaRecorder?>, registroFermo: MutableState<Boolean>) {
    val rec = registratore.value ?: return
    registratore.value = null
    registroFermo.value = false
    // Each step is guarded separately so a failed stop() still lets release() run.
    try { rec.stop() } catch (_: Exception) {}
    try { rec.release() } catch (_: Exception) {}
}
