package it.zaltalia.app

/**
 * Chiude la chiamata per linea caduta.
 */
suspend fun chiudiLineaCaduta(m: ChiamataNativa) = m.chiudi("linea-caduta")
