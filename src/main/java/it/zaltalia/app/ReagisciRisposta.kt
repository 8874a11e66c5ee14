/*
 * Sends the Riga id and segno as a form to the Voce's reagisci path, and any Exception yields
 * null.
 */
package it.zaltalia.app

suspend fun reagisciRisposta(voce: Voce, riga: Riga, segno: String): Rete.Risposta? {
    return try {
        Rete.mandaModulo("/messaggi/${voce.numero}/reagisci",
            mapOf("cosa" to riga.id, "segno" to segno))
    } catch (_: Exception) { null }
}
