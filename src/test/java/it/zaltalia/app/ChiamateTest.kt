/*
 * Tests SchermataSquillo and the ChiamataNativa call engine against Banco's server, with WebRTC
 * replaced by org.webrtc.Nativo. Both sides of a call run in one process, and the session is a
 * shared cookie, so the tests switch users with banco.entra around each side's requests. fasi
 * collects the phase strings that each ChiamataNativa reports through its callback. The server
 * hands out a TURN entry, so offers can be checked for relay candidates.
 */
package it.zaltalia.app

import android.app.KeyguardManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.Nativo
import java.util.Collections

// La schermata dello squillo e il motore delle chiamate, con WebRTC sostituito.
@RunWith(RobolectricTestRunner::class)
class ChiamateTest {
    @get:Rule val regola = regolaCompose()
    private val banco = Banco(ghiaccio = JSONArray("""[{"urls": ["turn:127.0.0.1:3479"], "username": "u", "credential": "p"}]"""))
    private val app = RuntimeEnvironment.getApplication()

    @After fun chiudi() = banco.casa.ferma()

    /**
     * A synchronized list, so the engine's callback can append from any thread while the test
     * reads it.
     */
    private fun fasi() = Collections.synchronizedList(mutableListOf<String>())

    /** Lui chiama me col motore vero, dal suo telefono (la sua sessione mentre parte). */
    private fun luiChiama(): ChiamataNativa {
        // chiama runs under lui's cookie, and io's cookie is restored before the screen acts for
        // io.
        banco.entra(banco.lui)
        val sua = ChiamataNativa(app, "390001") {}
        assertTrue(sua.chiama())
        banco.entra(banco.io)
        return sua
    }

    /** Lo squillo arriva a telefono bloccato: la schermata, in onCreate, chiede di sbloccarlo. */
    private fun squillo(id: String?): Intent {
        // With the keyguard locked, onCreate takes the unlock path.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        return Intent(app, SchermataSquillo::class.java)
            .putExtra("id", id).putExtra("numero", "390002").putExtra("nome", "+390002").putExtra("rispondi", false)
    }

    /**
     * The current call state between the token's user and the number con.
     */
    private fun chiamata(gettone: String, con: String) = banco.chiedi(gettone, "/messaggi/$con/chiamata")

    @Test fun squilloRispostaEChiusuraDellAltro() {
        val sua = luiChiama()
        ActivityScenario.launch<SchermataSquillo>(squillo(sua.idChiamata))
        regola.aspetta("Chiamata in arrivo")
        regola.onNodeWithText("+390002").assertExists()
        regola.onNodeWithText("✓").performClick()
        // Tapping ✓ answers through the server; the test polls until the call is marked risposta.
        regola.aspettaChe { chiamata(banco.lui, "390001").optString("stato") == "risposta" }
        // Feeds that answer to lui's engine, after which the call timer starting at 0:0 appears.
        sua.rispostaArrivata(chiamata(banco.lui, "390001").getString("risposta"))
        regola.aspetta("0:0")
        // lui hangs up on the server and drops his engine, and the screen must show the call as
        // ended.
        banco.chiedi(banco.lui, "/messaggi/390001/riaggancia", mapOf("id" to sua.idChiamata, "perche" to "tasto"))
        sua.abbandona()
        regola.aspetta("Chiamata terminata")
    }

    @Test fun rifiutaEChiudeSenzaId() {
        val sua = luiChiama()
        ActivityScenario.launch<SchermataSquillo>(squillo(sua.idChiamata))
        regola.aspetta("Chiamata in arrivo")
        regola.onNodeWithText("✕").performClick()
        // ✕ reports the call to the server as rifiutata.
        regola.aspettaChe { banco.casa.chiamate.last().perche == "rifiutata" }
        sua.abbandona()
        // Without an id, the screen finishes already in onCreate.
        assertTrue(Robolectric.buildActivity(SchermataSquillo::class.java, squillo(null)).create().get().isFinishing)
    }

    @Test fun motoreDallaChiamataAllaChiusura() {
        // The count of live native objects before the calls, compared at the end once all three
        // are closed.
        val vivi = Nativo.vivi()
        val mie = fasi()
        val mia = ChiamataNativa(app, "390002") { mie += it }
        assertTrue(mia.chiama())
        // chiama returns only after reporting the chiamo and squilla phases, in that order.
        assertEquals(listOf("chiamo", "squilla"), mie)
        val offerta = chiamata(banco.lui, "390001")
        val sdp = JSONObject(offerta.getString("offerta")).getString("sdp")
        // La voce è nella prima offerta; il relè viene dal TURN di /messaggi/ghiaccio.
        assertTrue(sdp.contains("m=audio") && sdp.contains("127.0.0.1 3479 typ relay"))

        // lui answers in two steps, preparaRisposta with the offer and then confermaRisposta.
        banco.entra(banco.lui)
        val sue = fasi()
        val sua = ChiamataNativa(app, "390001") { sue += it }
        assertTrue(sua.preparaRisposta(offerta.getString("id"), offerta.getString("offerta")))
        assertTrue(sua.confermaRisposta())
        banco.entra(banco.io)
        // io fetches lui's answer from the server. After it, both engines report parla.
        mia.rispostaArrivata(chiamata(banco.io, "390002").getString("risposta"))
        assertEquals("parla", mie.last())
        assertEquals("parla", sue.last())

        // Closing with a reason reports "chiusa " plus that reason and marks the call chiusa on
        // the server.
        mia.chiudi("tasto")
        assertEquals("chiusa tasto", mie.last())
        assertEquals("chiusa", chiamata(banco.io, "390002").getString("stato"))
        sua.abbandona()

        // Il server rifiuta: un numero che non c'è.
        val altre = fasi()
        // A number the server does not know makes chiama return false, and the last phase is
        // chiusa linea-caduta.
        assertFalse(ChiamataNativa(app, "399999") { altre += it }.chiama())
        assertEquals("chiusa linea-caduta", altre.last())
        // Chiuse tutte e tre, connessioni, sorgenti e tracce sono liberate.
        regola.aspettaChe { Nativo.vivi() <= vivi }
    }

    @Test fun principaleApreLoSquillo() {
        val sua = luiChiama()
        // MainActivity receives squilla=1 and rispondi=1, and it reads the call id from the server
        // on Dispatchers.IO before starting the ringing screen.
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("apri", "/messaggi/390002?squilla=1&rispondi=1"))
        var aperta: Intent? = null
        val fine = System.currentTimeMillis() + 10_000
        // The main looper is idled by hand, so the coroutine's resumption and startActivity run.
        // The loop gives up after 10 s.
        while (aperta == null && System.currentTimeMillis() < fine) {
            shadowOf(Looper.getMainLooper()).idle()
            aperta = shadowOf(app).nextStartedActivity
            Thread.sleep(20)
        }
        assertEquals(SchermataSquillo::class.java.name, aperta!!.component!!.className)
        assertEquals(sua.idChiamata, aperta!!.getStringExtra("id"))
        assertEquals("390002", aperta!!.getStringExtra("numero"))
        // The rispondi flag from the path is passed on to the ringing screen.
        assertTrue(aperta!!.getBooleanExtra("rispondi", false))
        sua.abbandona()
    }
}
