package it.zaltalia.app

import org.json.JSONObject

// Una riga tiene insieme chi scrive, il contenuto e
// le reazioni messe.
data class Riga(
    val id: String,
    val da: String,
    val testo: String,
    val fotoFile: String,
    val voceFile: String,
    val voceSecondi: Double,
    val video: Boolean,
    val videoFile: String,
    val videoTipo: String,
    val istante: Double,
    val citAnteprima: String,
    val citPerduto: Boolean,
    val muore: Double,
    val reazioni: List<Reazione>
) {
    
    // Legge una riga da un oggetto JSON; i campi mancanti
    // diventano vuoti o zero.
    constructor(o: JSONObject) : this(
        id = o.optString("id"),
        da = o.optString("da"),
        testo = o.optString("testo"),
        fotoFile = o.optJSONObject("foto")?.optString("file").orEmpty(),
        voceFile = o.optJSONObject("voce")?.optString("file").orEmpty(),
        voceSecondi = o.optJSONObject("voce")?.optDouble("secondi", 0.0) ?: 0.0,
        video = o.has("video"),
        videoFile = o.optJSONObject("video")?.optString("file").orEmpty(),
        videoTipo = o.optJSONObject("video")?.optString("tipo")?.ifEmpty { null } ?: "video/mp4",
        istante = o.optDouble("istante", 0.0),
        citAnteprima = o.optJSONObject("citato")?.optString("anteprima").orEmpty(),
        citPerduto = o.optJSONObject("citato")?.optBoolean("perduto") ?: false,
        muore = o.optDouble("muore", 0.0),
        reazioni = o.optJSONArray("reazioni")?.let { a ->
            (0 until a.length()).map {
                // getJSONObject throws if an element of "reazioni" is not an object, so one
                // malformed reaction fails the whole row.
                val r = a.getJSONObject(it)
                // Missing "quanti" becomes 0 and missing "mia" becomes false, so reactions are
                // never null.
                Reazione(
                    r.optString("segno"),
                    r.optInt("quanti"),
                    r.optBoolean("mia")
                )
            }
        } ?: emptyList()
    )
    
    // Scritta breve: il testo, oppure il tipo di contenuto
    // (vocale, foto o filmato) quando il testo manca.
    val anteprimaBreve: String
        get() {
            // Order sets priority: text wins, then voice, then photo, then video; a row with none
            // of these gives an empty string.
            if (testo.isNotEmpty()) {
                return testo
            }
            if (voceFile.isNotEmpty()) {
                return "Vocale"
            }
            if (fotoFile.isNotEmpty()) {
                return "Fotografia"
            }
            // Uses the flag, not videoFile, because a "video" key without a file still counts as a
            // video.
            if (video) {
                return "Filmato"
            }
            return ""
        }
}
