/*
 * Closes the active call with reason "linea-caduta", doing nothing without one.
 */
package it.zaltalia.app

import androidx.compose.runtime.MutableState

internal suspend fun conversazioneLineaCaduta(telefonata: MutableState<ChiamataNativa?>) {
    telefonata.value?.chiudi("linea-caduta")
}
