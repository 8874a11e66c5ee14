package it.zaltalia.app

import androidx.compose.runtime.Composable

/** Riquadro del vocale/audio allegato. */
@Composable
internal fun Voce(mia: Boolean, r: Riga, voce: Voce) {
    // The conversation number, the row and whether the message is mine.
    Vocale(voce.numero, r, mia)
}
