/*
 * Sends raw video bytes and their type to the Voce's video path, and any Exception yields null.
 */
package it.zaltalia.app

suspend fun mandaVideoRisposta(voce: Voce, dato: ByteArray, tipo: String): Rete.Risposta? {
    return try { Rete.mandaGrezzo("/messaggi/${voce.numero}/video", dato, tipo) }
    catch (_: Exception) { null }
}
