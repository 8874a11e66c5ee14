package it.zaltalia.app

import android.webkit.CookieManager
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Chiamate HTTP verso il server dell'app: lettura e invio dei messaggi,
 * invio di moduli e di dati grezzi, con il cookie di sessione della WebView.
 */
object Rete {
    // Il sito: un'impostazione (zaltalia.casa), l'indirizzo vero se manca.
    val CASA: String get() = System.getProperty("zaltalia.casa") ?: "https://casa.example"

    class Risposta(val codice: Int, val corpo: JSONObject)

    /** GET verso un percorso del server. */
    fun leggi(percorso: String): Risposta = chiama(percorso, null)

    /** POST di un modulo, con i campi codificati come form urlencoded. */
    fun mandaModulo(percorso: String, campi: Map<String, String>): Risposta =
        chiama(percorso, campi)

    fun io() = chiama("/messaggi/io", null)
    fun elenco() = chiama("/messaggi", null)
    fun righe(numero: String) = chiama("/messaggi/$numero", null)
    fun manda(numero: String, testo: String) =
        chiama("/messaggi/$numero", mapOf("testo" to testo))

    /** I byte di una risorsa del server, col cookie di sessione. null se la risposta non è 200. */
    fun byteDi(percorso: String): ByteArray? {
        /**
         * The cookie is read for each request, so a login done in the WebView applies here without
         * extra steps.
         */
        val c = (URL(CASA + percorso).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 20_000
            CookieManager.getInstance().getCookie(CASA)?.let {
                setRequestProperty("Cookie", it)
            }
        }
        /**
         * The error stream is closed unread so the connection is not left with unconsumed data.
         */
        return if (c.responseCode == 200) c.inputStream.use { it.readBytes() }
        else { c.errorStream?.close(); null }
    }

    /** Bytes grezzi verso una porta: una foto (jpeg) o una voce (m4a). */
    fun mandaGrezzo(percorso: String, dato: ByteArray, tipo: String,
                    intestazioni: Map<String, String> = emptyMap()): Risposta {
        val c = (URL(CASA + percorso).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 30_000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", tipo)
            intestazioni.forEach { (k, v) -> setRequestProperty(k, v) }
            CookieManager.getInstance().getCookie(CASA)?.let {
                setRequestProperty("Cookie", it)
            }
        }
        // Writing the body before reading responseCode is required; the request is sent only once
        // the output stream is closed.
        c.outputStream.use { it.write(dato) }
        val codice = c.responseCode
        // From 400 upward the body is only available on errorStream; inputStream would throw
        // instead.
        val flusso = if (codice < 400) c.inputStream else c.errorStream
        val testo = flusso?.bufferedReader()?.use { it.readText() } ?: ""
        // A body that does not start with "{" is replaced by an object with an "errore" key, so
        // callers always get a JSONObject.
        val corpo = if (testo.trimStart().startsWith("{")) JSONObject(testo)
            else JSONObject().put("errore", "Risposta non prevista.")
        return Risposta(codice, corpo)
    }

    fun mandaFoto(numero: String, jpeg: ByteArray) =
        mandaGrezzo("/messaggi/$numero/immagine", jpeg, "image/jpeg")

    /**
     * The duration is sent as a header because the body carries only the raw audio bytes.
     */
    fun mandaVoce(numero: String, dato: ByteArray, secondi: Double) =
        mandaGrezzo("/messaggi/$numero/voce", dato, "audio/mp4",
            mapOf("X-Secondi" to secondi.toString()))

    /**
     * A null map means GET; any map, even an empty one, makes the request a form POST.
     */
    private fun chiama(percorso: String, invio: Map<String, String>?): Risposta {
        val c = (URL(CASA + percorso).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 12_000
            setRequestProperty("Accept", "application/json")
            CookieManager.getInstance().getCookie(CASA)?.let {
                setRequestProperty("Cookie", it)
            }
            if (invio != null) {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // Only values are URL-encoded; keys are written as they are.
                val corpo = invio.entries.joinToString("&") { (k, v) ->
                    "$k=" + URLEncoder.encode(v, "UTF-8")
                }
                // The body is written inside apply, before responseCode, so it is sent with the
                // request.
                OutputStreamWriter(outputStream, Charsets.UTF_8).use { it.write(corpo) }
            }
        }
        val codice = c.responseCode
        val flusso = if (codice < 400) c.inputStream else c.errorStream
        val testo = flusso?.bufferedReader()?.use { it.readText() } ?: ""
        // Una risposta che non è un oggetto JSON diventa un errore che chiede l'accesso.
        val corpo = if (testo.trimStart().startsWith("{")) JSONObject(testo)
            else JSONObject().put("errore", "Serve l'accesso: entra prima dalla schermata principale dell'app.")
        return Risposta(codice, corpo)
    }
}
