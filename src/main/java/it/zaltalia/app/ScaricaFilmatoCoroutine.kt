package it.zaltalia.app

import androidx.compose.runtime.MutableState
import java.io.File

/** Scarica il filmato, lo apre se è su disco e poi azzera lo stato di scaricamento. */
internal suspend fun scaricaFilmato(
    voce: Voce,
    riga: Riga,
    casa: ChatNativa,
    prendo: MutableState<Boolean>,
) {
    // The server path is built from the conversation number and the video file name of the row.
    val percorsoServer = "/messaggi/${voce.numero}/filmato/${riga.videoFile}"
    // This must finish before the file check below, because the file is looked for on disk right
    // after it.
    Immagini.byteDi(percorsoServer)
    val f = File(Immagini.disco, "chat-${riga.videoFile}")
    // The video opens only if the file exists; otherwise nothing is shown and the state is still
    // reset.
    if (f.exists()) casa.guardaFilmato(f, riga.videoTipo)
    MessaggioFilmatoLambda.impostaScarico(prendo, false)
}
