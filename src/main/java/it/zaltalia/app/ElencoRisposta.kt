/*
 * Fetches the list from Rete, and any Exception gives a null result.
 */
package it.zaltalia.app

suspend fun elencoRisposta(): Rete.Risposta? {
    return try { Rete.elenco() } catch (_: Exception) { null }
}
