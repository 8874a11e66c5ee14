package it.zaltalia.app

import org.json.JSONObject

/** Una voce dell'elenco delle conversazioni. */
class Voce(o: JSONObject) {
    val nome = o.optString("nome")
    val numero = o.optString("numero")
    val daLeggere = o.optInt("da_leggere")
    val conFoto = o.optBoolean("foto")
    val suo = o.optBoolean("suo")
    val letto = o.optBoolean("letto")
    val chiave = o.optString("altro")
    val logo = o.optString("logo")
    // Il mio ultimo testo che l'altro non ha ancora preso; null se non c'è.
    val spedito: String? = if (o.has("spedito")) o.optString("spedito") else null
    /**
     * Without an "ultimo" object or "istante" field, the time is 0.0.
     */
    val istante = o.optJSONObject("ultimo")?.optDouble("istante", 0.0) ?: 0.0
    val anteprima = o.optJSONObject("ultimo")?.let {
        // Empty text falls back to a label for voice, photo or video; checked in that order.
        it.optString("testo").ifEmpty {
            when {
                it.has("voce") -> "Vocale"
                it.has("foto") -> "Fotografia"
                it.has("video") -> "Filmato"
                else -> ""
            }
        }
    } ?: ""

    /** Una voce col solo numero, che fa anche da nome. */
    constructor(numero: String) : this(JSONObject().put("nome", "+$numero").put("numero", numero))
}
