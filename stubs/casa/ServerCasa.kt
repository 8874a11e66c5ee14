// Sostituto del server del sito, per le prove e per l'avvio qui: un piccolo server di chat vero, in
// memoria, sull'HttpServer del JDK, con i soli indirizzi che l'app chiama (Rete, ChiamataNativa,
// ServizioAvvisi). Non è il server del sito e non ne copia niente: i campi sono quelli che l'app legge.
package casa

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

class ServerCasa(
    // Quanti secondi vive un messaggio; 0: per sempre.
    private val vita: Double = 0.0,
    // I server ICE che /messaggi/ghiaccio dà alle chiamate.
    private val ghiaccio: JSONArray = JSONArray(),
    // Quanto aspetta /messaggi/attendi prima di dire 304.
    private val attesaMs: Long = 3000,
) {
    class Utente(val numero: String, val nome: String, val chiave: String, val foto: ByteArray?, val gettone: String)

    class Messaggio(val id: String, val da: String, val a: String, val istante: Double, val citato: Messaggio?) {
        var testo = ""; var foto = ""; var voce = ""; var secondi = 0.0; var video = ""; var tipo = ""
        val reazioni = LinkedHashMap<String, MutableSet<String>>()
        val nascostoA = HashSet<String>()
        var perTutti = false
        var consegnato = false
        fun breve() = when {
            testo.isNotEmpty() -> testo
            voce.isNotEmpty() -> "Vocale"
            foto.isNotEmpty() -> "Fotografia"
            else -> "Filmato"
        }
    }

    class Chiamata(val id: String, val da: String, val a: String, val video: Boolean, val offerta: String) {
        @Volatile var stato = "squilla"
        @Volatile var risposta = ""
        @Volatile var perche = ""
    }

    private class Errore(val codice: Int, val testo: String) : Exception(testo)

    private val utenti = LinkedHashMap<String, Utente>()
    private val messaggi = ArrayList<Messaggio>()
    val chiamate = ArrayList<Chiamata>()
    // (chi legge, con chi) → fin dove ha letto.
    private val letto = HashMap<Pair<String, String>, Double>()
    private val blob = HashMap<String, Pair<String, ByteArray>>()
    private val lucchetto = Object()
    @Volatile private var versione = 1L
    private var contatore = 0
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val indirizzo: String get() = "http://127.0.0.1:${http.address.port}"

    fun avvia(): ServerCasa {
        http.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        http.createContext("/") { rispondi(it) }
        http.start()
        return this
    }

    fun ferma() = http.stop(0)

    /** Un utente nuovo; torna il gettone della sua sessione (il cookie "sessione"). */
    fun utente(numero: String, nome: String, foto: ByteArray? = null): String = synchronized(lucchetto) {
        val u = Utente(numero, nome, "k" + numero.hashCode().toUInt(), foto, "s${++contatore}-$numero")
        utenti[numero] = u
        u.gettone
    }

    private fun adesso() = System.currentTimeMillis() / 1000.0
    private fun nuovoId(prefisso: String) = prefisso + (++contatore)
    private fun cambiato() { versione++ }

    private fun rispondi(x: HttpExchange) {
        var codice = 200
        var tipo = "application/json"
        var corpo: ByteArray
        try {
            val risultato = if (x.requestURI.path == "/messaggi/attendi") attendi(x) else synchronized(lucchetto) { instrada(x) }
            when (risultato) {
                null -> { x.sendResponseHeaders(304, -1); x.close(); return }
                is Pair<*, *> -> { tipo = risultato.first as String; corpo = risultato.second as ByteArray }
                else -> corpo = risultato.toString().toByteArray()
            }
        } catch (e: Errore) {
            codice = e.codice
            // Senza sessione il sito risponde con la sua pagina d'accesso, non con JSON.
            if (codice == 401) { tipo = "text/html"; corpo = "<html><body>Entra</body></html>".toByteArray() }
            else corpo = JSONObject().put("errore", e.testo).toString().toByteArray()
        }
        x.responseHeaders.add("Content-Type", tipo)
        x.sendResponseHeaders(codice, corpo.size.toLong())
        x.responseBody.use { it.write(corpo) }
    }

    private fun chi(x: HttpExchange): Utente? {
        val cookie = x.requestHeaders.getFirst("Cookie") ?: return null
        val gettone = cookie.split(";").map { it.trim() }.firstOrNull { it.startsWith("sessione=") }?.substringAfter("=")
        return utenti.values.firstOrNull { it.gettone == gettone }
    }

    private fun campi(x: HttpExchange): Map<String, String> =
        String(x.requestBody.readBytes()).split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private fun instrada(x: HttpExchange): Any {
        val io = chi(x) ?: throw Errore(401, "accesso")
        val p = x.requestURI.path.trimEnd('/').split("/").drop(1)
        if (p.firstOrNull() != "messaggi") throw Errore(404, "Pagina sconosciuta.")
        val get = x.requestMethod == "GET"
        return when {
            p.size == 1 && get -> JSONObject().put("voci", JSONArray(conversazioni(io).map { voce(io, it) }))
            p.size == 2 && p[1] == "io" -> JSONObject().put("chat", io.chiave).put("numero", io.numero)
            p.size == 2 && p[1] == "ghiaccio" -> JSONObject().put("iceServers", ghiaccio)
            p.size == 3 && p[1] == "foto" -> utenti[p[2]]?.foto?.let { "image/jpeg" to it } ?: throw Errore(404, "Niente foto.")
            else -> conversazione(x, io, altro(p[1]), p.drop(2), get)
        }
    }

    private fun altro(numero: String) = utenti[numero] ?: throw Errore(404, "Numero sconosciuto.")

    private fun conversazione(x: HttpExchange, io: Utente, lui: Utente, resto: List<String>, get: Boolean): Any {
        val ok = JSONObject().put("ok", true)
        when {
            resto.isEmpty() && get -> {
                val nuove = righe(io, lui).filter { it.da == lui.numero && !it.consegnato }
                nuove.forEach { it.consegnato = true }
                letto[io.numero to lui.numero] = adesso()
                if (nuove.isNotEmpty()) cambiato()
                return JSONObject()
                    .put("righe", JSONArray(righe(io, lui).map { riga(io, it) }))
                    .put("letto_fino_a", letto[lui.numero to io.numero] ?: 0.0)
                    .put("altro", JSONObject().put("nome", lui.nome).put("numero", lui.numero))
            }
            resto.isEmpty() -> {
                val c = campi(x)
                val testo = c["testo"].orEmpty().trim()
                if (testo.isEmpty()) throw Errore(400, "Il messaggio è vuoto.")
                val citato = c["risposta_a"]?.let { id -> righe(io, lui).firstOrNull { it.id == id } ?: throw Errore(404, "Il messaggio citato non c'è.") }
                val m = nuovo(io, lui, citato).apply { this.testo = testo }
                return ok.put("id", m.id)
            }
            resto.size == 1 && !get && resto[0] in setOf("immagine", "voce", "video") -> {
                val dati = x.requestBody.readBytes()
                if (dati.isEmpty()) throw Errore(400, "Il file è vuoto.")
                val tipo = x.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream"
                val m = nuovo(io, lui, null)
                when (resto[0]) {
                    "immagine" -> m.foto = deponi("f", ".jpg", tipo, dati)
                    "voce" -> {
                        m.secondi = x.requestHeaders.getFirst("X-Secondi")?.toDoubleOrNull() ?: throw Errore(400, "Manca la durata.")
                        m.voce = deponi("v", ".m4a", tipo, dati)
                    }
                    else -> { m.video = deponi("m", "." + tipo.substringAfter("/"), tipo, dati); m.tipo = tipo }
                }
                return ok.put("id", m.id)
            }
            resto.size == 2 && get && resto[0] in setOf("immagine", "voce", "filmato") ->
                return blob[resto[1]]?.takeIf { b -> righe(io, lui).any { resto[1] in listOf(it.foto, it.voce, it.video) } }
                    ?: throw Errore(404, "Il file non c'è.")
            resto == listOf("reagisci") -> {
                val c = campi(x)
                val m = trova(io, lui, c["cosa"])
                val segno = c["segno"].orEmpty().ifEmpty { throw Errore(400, "Manca il segno.") }
                val chi = m.reazioni.getOrPut(segno) { LinkedHashSet() }
                if (!chi.remove(io.numero)) chi.add(io.numero)
                if (chi.isEmpty()) m.reazioni.remove(segno)
                cambiato()
                return ok
            }
            resto == listOf("elimina") -> {
                val c = campi(x)
                val m = trova(io, lui, c["cosa"])
                if (c["tutti"] == "1") {
                    if (m.da != io.numero) throw Errore(403, "Solo chi l'ha scritto lo elimina per tutti.")
                    m.perTutti = true
                } else m.nascostoA.add(io.numero)
                cambiato()
                return ok
            }
            resto == listOf("chiamata") -> {
                val k = chiamata(io, lui) ?: return JSONObject().put("stato", "niente")
                return JSONObject().put("stato", k.stato).put("da_me", k.da == io.numero).put("id", k.id)
                    .put("video", k.video).put("offerta", k.offerta).put("risposta", k.risposta)
            }
            resto == listOf("chiama") -> {
                val c = campi(x)
                val sdp = c["sdp"].orEmpty().ifEmpty { throw Errore(400, "Manca l'offerta.") }
                chiamata(io, lui)?.takeIf { it.stato == "squilla" || it.stato == "risposta" }?.let { throw Errore(409, "La linea è occupata.") }
                val k = Chiamata(nuovoId("c"), io.numero, lui.numero, c["video"] == "1", sdp)
                chiamate.add(k)
                cambiato()
                return ok.put("id", k.id)
            }
            resto == listOf("rispondi") -> {
                val c = campi(x)
                val k = chiamate.firstOrNull { it.id == c["id"] && it.a == io.numero && it.da == lui.numero && it.stato == "squilla" }
                    ?: throw Errore(409, "La chiamata non squilla più.")
                k.risposta = c["sdp"].orEmpty().ifEmpty { throw Errore(400, "Manca la risposta.") }
                k.stato = "risposta"
                cambiato()
                return ok
            }
            resto == listOf("riaggancia") -> {
                val c = campi(x)
                val k = chiamate.firstOrNull { it.id == c["id"] && io.numero in listOf(it.da, it.a) && lui.numero in listOf(it.da, it.a) }
                    ?: throw Errore(404, "La chiamata non c'è.")
                if (k.stato == "squilla" || k.stato == "risposta") {
                    k.stato = if (k.stato == "squilla") "persa" else "chiusa"
                    k.perche = c["perche"].orEmpty()
                    cambiato()
                }
                return ok
            }
        }
        throw Errore(404, "Pagina sconosciuta.")
    }

    private fun nuovo(io: Utente, lui: Utente, citato: Messaggio?): Messaggio {
        val m = Messaggio(nuovoId("r"), io.numero, lui.numero, adesso(), citato)
        messaggi.add(m)
        cambiato()
        return m
    }

    private fun deponi(prefisso: String, coda: String, tipo: String, dati: ByteArray): String {
        val nome = nuovoId(prefisso) + coda
        blob[nome] = tipo to dati
        return nome
    }

    private fun trova(io: Utente, lui: Utente, id: String?) =
        righe(io, lui).firstOrNull { it.id == id } ?: throw Errore(404, "Il messaggio non c'è.")

    private fun chiamata(io: Utente, lui: Utente) =
        chiamate.lastOrNull { setOf(it.da, it.a) == setOf(io.numero, lui.numero) }

    // Le righe che io vedo con lui: né eliminate, né scadute.
    private fun righe(io: Utente, lui: Utente): List<Messaggio> {
        val ora = adesso()
        return messaggi.filter {
            setOf(it.da, it.a) == setOf(io.numero, lui.numero) && !it.perTutti && io.numero !in it.nascostoA &&
                (vita <= 0 || it.istante + vita > ora)
        }
    }

    private fun riga(io: Utente, m: Messaggio): JSONObject {
        val o = JSONObject().put("id", m.id).put("da", utenti.getValue(m.da).chiave).put("istante", m.istante)
        if (vita > 0) o.put("muore", m.istante + vita)
        if (m.testo.isNotEmpty()) o.put("testo", m.testo)
        if (m.foto.isNotEmpty()) o.put("foto", JSONObject().put("file", m.foto))
        if (m.voce.isNotEmpty()) o.put("voce", JSONObject().put("file", m.voce).put("secondi", m.secondi))
        if (m.video.isNotEmpty()) o.put("video", JSONObject().put("file", m.video).put("tipo", m.tipo))
        m.citato?.let { c ->
            o.put("citato", if (c.perTutti) JSONObject().put("perduto", true) else JSONObject().put("anteprima", c.breve()))
        }
        o.put("reazioni", JSONArray(m.reazioni.map { (segno, chi) ->
            JSONObject().put("segno", segno).put("quanti", chi.size).put("mia", io.numero in chi)
        }))
        return o
    }

    private fun conversazioni(io: Utente): List<Utente> =
        utenti.values.filter { it != io && righe(io, it).isNotEmpty() }
            .sortedByDescending { righe(io, it).last().istante }

    private fun daLeggere(io: Utente, lui: Utente) =
        righe(io, lui).count { it.da == lui.numero && it.istante > (letto[io.numero to lui.numero] ?: 0.0) }

    private fun voce(io: Utente, lui: Utente): JSONObject {
        val tutte = righe(io, lui)
        val ultimo = tutte.last()
        val u = JSONObject().put("istante", ultimo.istante)
        when {
            ultimo.testo.isNotEmpty() -> u.put("testo", ultimo.testo)
            ultimo.voce.isNotEmpty() -> u.put("voce", ultimo.voce)
            ultimo.foto.isNotEmpty() -> u.put("foto", ultimo.foto)
            else -> u.put("video", ultimo.video)
        }
        val o = JSONObject().put("nome", lui.nome).put("numero", lui.numero).put("da_leggere", daLeggere(io, lui))
            .put("foto", lui.foto != null).put("suo", ultimo.da == lui.numero)
            .put("letto", ultimo.da == io.numero && ultimo.istante <= (letto[lui.numero to io.numero] ?: 0.0))
            .put("altro", lui.chiave).put("ultimo", u)
        tutte.lastOrNull { it.da == io.numero && it.testo.isNotEmpty() }?.takeIf { !it.consegnato }?.let { o.put("spedito", it.testo) }
        return o
    }

    // Lunga attesa: torna subito se la versione è cambiata, altrimenti aspetta e dice 304.
    private fun attendi(x: HttpExchange): Any? {
        val chiesta = x.requestHeaders.getFirst("If-None-Match")?.trim('"')
        val via = System.currentTimeMillis()
        while (chiesta == "v$versione" && System.currentTimeMillis() - via < attesaMs) Thread.sleep(50)
        synchronized(lucchetto) {
            val io = chi(x) ?: return JSONObject().put("errore", "accesso")
            if (chiesta == "v$versione") return null
            x.responseHeaders.add("ETag", "\"v$versione\"")
            val o = JSONObject().put("versione", versione)
                .put("voci", JSONArray(conversazioni(io).map {
                    JSONObject().put("numero", it.numero).put("nome", it.nome).put("da_leggere", daLeggere(io, it))
                }))
            chiamate.lastOrNull { it.a == io.numero && it.stato == "squilla" }?.let {
                o.put("chiamata", JSONObject().put("id", it.id).put("numero", it.da)
                    .put("nome", utenti.getValue(it.da).nome).put("video", it.video))
            }
            return o
        }
    }
}
