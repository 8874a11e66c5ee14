/*
 * Passes an arriving answer envelope to the active call, ignored when none.
 */
package it.zaltalia.app

import androidx.compose.runtime.MutableState

internal suspend fun conversazioneRispostaArrivata(busta: String, telefonata: MutableState<ChiamataNativa?>) {
    telefonata.value?.rispostaArrivata(busta)
}
