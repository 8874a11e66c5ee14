package it.zaltalia.app

/**
 * Conferma la risposta alla chiamata.
 * Torna false se non è andata.
 */
suspend fun confermaChiamata(m: ChiamataNativa): Boolean = try {
    // Any exception from confirming counts as failure, so callers see false.
    m.confermaRisposta()
} catch (_: Exception) {
    false
}
