package it.zaltalia.app

// Immagini, voci e filmati della chat: un cassetto in memoria per le immagini
// e una copia su disco dei byte scaricati.
internal object Immagini {

    // La cartella dove si conservano i blob scaricati; null finché la chat non la imposta.
    var disco: java.io.File? = null

    /**
     * The limit counts bitmaps (48 entries), not bytes.
     */
    private val cassetto = android.util.LruCache<String, android.graphics.Bitmap>(48)

    // Solo dal cassetto in memoria, senza scaricare.
    fun presa(percorso: String): android.graphics.Bitmap? = cassetto[percorso]

    // Il file su disco di un blob: solo per immagini, voci e filmati, col nome
    // "chat-" più l'ultimo pezzo del percorso.
    private fun cassaDi(percorso: String): java.io.File? {
        val qui = disco ?: return null
        if (!percorso.contains("/immagine/") && !percorso.contains("/voce/")
            && !percorso.contains("/filmato/")) return null
        return java.io.File(qui, "chat-${percorso.substringAfterLast("/")}")
    }

    // I byte di un blob, col disco in mezzo: la prima volta si scarica e si
    // conserva, poi torna dal disco. Niente disco, va sempre in rete.
    fun byteDi(percorso: String): ByteArray? {
        val cassa = cassaDi(percorso)
        // A file already on disk is returned without touching the network.
        if (cassa != null && cassa.exists()) return cassa.readBytes()
        // A network failure yields null and nothing is written to disk.
        val dati = try { Rete.byteDi(percorso) } catch (_: Exception) { null } ?: return null
        cassa?.writeBytes(dati)
        return dati
    }

    fun carica(percorso: String): android.graphics.Bitmap? {
        cassetto[percorso]?.let { return it }
        val dati = byteDi(percorso) ?: return null
        // le immagini possono essere grandi: si riduce la decodifica finché il lato
        // maggiore dimezzato resterebbe sotto 900 px, per non far scoppiare la memoria
        val opzioni = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass reads only the dimensions and allocates no pixels.
        android.graphics.BitmapFactory.decodeByteArray(dati, 0, dati.size, opzioni)
        var riduci = 1
        // For example, a 4000 px side goes 1→2→4 and stops, because 4000/8 = 500 < 900, so the
        // image is decoded at about 1000 px.
        while (maxOf(opzioni.outWidth, opzioni.outHeight) / (riduci * 2) >= 900) riduci *= 2
        val vera = android.graphics.BitmapFactory.Options().apply { inSampleSize = riduci }
        val figura = android.graphics.BitmapFactory.decodeByteArray(dati, 0, dati.size, vera) ?: return null
        // Only decoded bitmaps are cached; a failed decode is not remembered and will be retried.
        cassetto.put(percorso, figura)
        return figura
    }
}
