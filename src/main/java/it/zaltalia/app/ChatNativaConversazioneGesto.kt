/*
 * Handles one press on the chat send button inside a pointer-input coroutine. After the finger
 * goes down, it either runs a hold-to-record voice flow or waits for release and sends the typed
 * text. All state is shared with the caller through MutableState objects. The recording, stopping
 * and sending are handed off to conversazioneIniziaRegistrazione, conversazioneFermaEManda and
 * conversazioneManda.
 */
package it.zaltalia.app

import android.media.MediaRecorder
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import kotlinx.coroutines.CoroutineScope

internal suspend fun AwaitPointerEventScope.conversazioneGesto(
    testo: MutableState<String>,
    ambito: CoroutineScope,
    guaio: MutableState<String>,
    inVolo: MutableState<List<String>>,
    rispostaA: MutableState<Riga?>,
    scorrimento: LazyListState,
    righe: MutableState<List<Riga>>,
    voce: Voce,
    lettoFinoA: MutableState<Double>,
    nomeAltro: MutableState<String>,
    registroFermo: MutableState<Boolean>,
    registratore: MutableState<MediaRecorder?>,
    registroDa: MutableState<Long>,
    casa: ChatNativa,
) {
    awaitFirstDown()
    // With no text the button records audio; otherwise it sends the text on release
    if (testo.value.isBlank()) {
        // A locked recording is stopped and sent on the next tap
        if (registroFermo.value) {
            // Waits until every pointer has lifted, so the recording stops on release rather than
            // on the second touch-down.
            var su = awaitPointerEvent()
            while (su.changes.any { it.pressed }) { su = awaitPointerEvent() }
            conversazioneFermaEManda(ambito, registratore, registroFermo, registroDa, guaio, casa, voce, righe, lettoFinoA, nomeAltro)
            return
        }
        conversazioneIniziaRegistrazione(casa, registratore, guaio, registroDa, registroFermo)
        // Upward movement is negative, so dy adds up the vertical travel since the press; moves of
        // -60, -50 and -40 sum to -150, which passes -140 and locks.
        var dy = 0f
        while (true) {
            val e = awaitPointerEvent()
            // An event with no changes ends the loop as if the finger had been released.
            val pd = e.changes.firstOrNull() ?: break
            dy += pd.positionChange().y
            // Swiping up far enough locks the recording
            if (!registroFermo.value && dy < -140f) registroFermo.value = true
            if (!e.changes.any { it.pressed }) break
        }
        // A locked recording keeps running after release until a later press takes the locked
        // branch above.
        if (!registroFermo.value) conversazioneFermaEManda(ambito, registratore, registroFermo, registroDa, guaio, casa, voce, righe, lettoFinoA, nomeAltro)
        return
    }
    // Any movement during the press is ignored; the text goes out only once all pointers are up.
    var su = awaitPointerEvent()
    while (su.changes.any { it.pressed }) { su = awaitPointerEvent() }
    conversazioneManda(ambito, testo, guaio, inVolo, rispostaA, scorrimento, righe, voce, lettoFinoA, nomeAltro)
}
