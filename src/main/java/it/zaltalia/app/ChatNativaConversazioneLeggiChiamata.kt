/*
 * Reads this voce's call resource, turning any exception into null.
 */
package it.zaltalia.app

internal suspend fun conversazioneLeggiChiamata(voce: Voce): Rete.Risposta? = try {
    Rete.leggi("/messaggi/" + voce.numero + "/chiamata")
} catch (_: Exception) {
    null
}
