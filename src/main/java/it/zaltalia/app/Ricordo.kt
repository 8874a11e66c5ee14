package it.zaltalia.app

import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Memoria in processo: l'elenco delle conversazioni e le righe di ogni chat.
 */
internal object Ricordo {
    /**
     * Volatile so a list replaced on one thread is seen whole on the others.
     */
    @Volatile var voci: List<JSONObject> = emptyList()
    /**
     * Keyed by conversation number.
     */
    val righe = ConcurrentHashMap<String, List<JSONObject>>()
}
