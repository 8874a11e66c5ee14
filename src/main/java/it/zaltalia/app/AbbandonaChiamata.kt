package it.zaltalia.app

/**
 * Abbandona la chiamata.
 */
suspend fun abbandonaChiamata(m: ChiamataNativa) = m.abbandona()
