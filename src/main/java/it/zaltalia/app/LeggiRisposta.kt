package it.zaltalia.app

/**
 * Rilegge dal server lo stato della chiamata; null se la lettura fallisce.
 */
suspend fun leggiRisposta(numero: String): Rete.Risposta? = try {
    // Same path as the ringing check, so callers get the current call state.
    Rete.leggi("/messaggi/$numero/chiamata")
} catch (_: Exception) {
    null
}
