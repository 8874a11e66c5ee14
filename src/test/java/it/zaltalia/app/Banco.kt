package it.zaltalia.app

import android.webkit.CookieManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.test.StandardTestDispatcher
import casa.ServerCasa
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

// Il banco di prova: il server finto su 127.0.0.1, le impostazioni dell'app puntate lì e le
// sessioni degli utenti (il cookie che altrimenti lascerebbe l'accesso nella WebView).
class Banco(vita: Double = 0.0, ghiaccio: JSONArray = JSONArray()) {
    val casa = ServerCasa(vita, ghiaccio, attesaMs = 1500).avvia()
    val io = casa.utente("390001", "Anna Neri")
    val lui = casa.utente("390002", "Bruno Verdi")

    init {
        System.setProperty("zaltalia.casa", casa.indirizzo)
        System.setProperty("zaltalia.avvisi", casa.indirizzo)
        entra(io)
    }

    fun entra(gettone: String) = CookieManager.getInstance().setCookie(casa.indirizzo, "sessione=$gettone")

    /** Una richiesta fatta da un utente, come la farebbe il suo telefono. */
    fun chiedi(gettone: String, percorso: String, campi: Map<String, String>? = null,
               dati: ByteArray? = null, intestazioni: Map<String, String> = emptyMap()): JSONObject {
        val c = URL(casa.indirizzo + percorso).openConnection() as HttpURLConnection
        c.setRequestProperty("Cookie", "sessione=$gettone")
        intestazioni.forEach { (k, v) -> c.setRequestProperty(k, v) }
        val corpo = dati ?: campi?.entries?.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }?.toByteArray()
        if (corpo != null) { c.doOutput = true; c.outputStream.use { it.write(corpo) } }
        val flusso = if (c.responseCode < 400) c.inputStream else c.errorStream
        return JSONObject(flusso.bufferedReader().use { it.readText() })
    }

    fun scrivi(da: String, a: String, testo: String) = chiedi(da, "/messaggi/$a", mapOf("testo" to testo))

    fun righe(gettone: String, con: String) = chiedi(gettone, "/messaggi/$con").getJSONArray("righe")
}

/** Fa passare i fotogrammi (l'orologio di Compose non va da solo) finché la condizione vale. */
fun ComposeTestRule.aspettaChe(condizione: () -> Boolean) =
    waitUntil(15_000) { mainClock.advanceTimeByFrame(); waitForIdle(); condizione() }

/** Qualche fotogramma, perché lo schermo segua l'ultimo gesto. */
fun ComposeTestRule.fotogrammi() = repeat(5) { mainClock.advanceTimeByFrame() }

/** Aspetta che a schermo ci siano almeno [quanti] nodi con quel testo (anche in parte). */
fun ComposeTestRule.aspetta(testo: String, quanti: Int = 1) =
    aspettaChe { onAllNodesWithText(testo, substring = true).fetchSemanticsNodes().size >= quanti }

/** Dall'elenco, apre la chat scrivendo il numero nella casella in alto. */
fun ComposeTestRule.apriChat(numero: String) {
    onNode(hasSetTextAction()).performTextInput(numero)
    fotogrammi()
    onNodeWithContentDescription("Apri").performClick()
    aspetta("+$numero")
}

/** Un punto a destra del campo del messaggio: la graffetta (21 dp) o il tasto tondo (78 dp). */
fun ComposeTestRule.accantoAlCampo(scarto: Int): Offset {
    val campo = onNode(hasSetTextAction()).fetchSemanticsNode().boundsInRoot
    return Offset(campo.right + with(density) { scarto.dp.toPx() }, campo.center.y)
}

/** La regola di Compose con gli effetti su un dispatcher di prova ordinato: lo scorrimento della
 *  lista dentro un LaunchedEffect rimisura subito, e quello "unconfined" vi rientrerebbe. */
@OptIn(ExperimentalTestApi::class)
fun regolaCompose() = createEmptyComposeRule(StandardTestDispatcher()).apply { mainClock.autoAdvance = false }
