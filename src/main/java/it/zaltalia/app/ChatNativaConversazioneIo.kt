/*
 * Fetches the Rete.io response, turning any exception into null.
 */
package it.zaltalia.app

internal suspend fun conversazioneIo(): Rete.Risposta? = try {
    Rete.io()
} catch (_: Exception) {
    null
}
