package it.zaltalia.app

import androidx.compose.runtime.Composable

/** Riquadro della foto allegata. */
@Composable
internal fun Foto(r: Riga, voce: Voce) {
    // Passes the conversation number and the photo file of this message row.
    Fotografia(voce.numero, r.fotoFile)
}
