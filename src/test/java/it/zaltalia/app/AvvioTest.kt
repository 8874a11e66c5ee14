/*
 * Runs the app with nothing listening: the class setup takes a free local port, closes it, and
 * points both server properties at it before any activity starts. One test checks that the chat
 * list reports the silent network and that a typed number still opens a chat, with its spaces
 * removed. The other launches MainActivity and reads the URL its WebView loaded, then checks that
 * ServizioAvvisi was started and that appInVista follows resume and pause.
 */
package it.zaltalia.app

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

// L'avvio senza server: l'elenco dice che la rete tace, la chat si apre da un numero scritto,
// la schermata principale carica la pagina chiesta.
@RunWith(RobolectricTestRunner::class)
class AvvioTest {
    companion object {
        @BeforeClass @JvmStatic fun portaChiusa() {
            // Port 0 lets the system choose a free port. The socket is closed at once, so
            // connections to that port are refused.
            val porta = ServerSocket(0).use { it.localPort }
            System.setProperty("zaltalia.casa", "http://127.0.0.1:$porta")
            System.setProperty("zaltalia.avvisi", "http://127.0.0.1:$porta")
        }
    }

    /**
     * Unlike the other tests, this uses the plain rule for ChatNativa, which launches the activity
     * itself and leaves the clock on auto-advance.
     */
    @get:Rule val regola = createAndroidComposeRule<ChatNativa>()

    @Test fun elencoSenzaReteEChatDaUnNumero() {
        regola.waitUntil(10_000) { regola.onAllNodesWithText("La rete non risponde.").fetchSemanticsNodes().isNotEmpty() }
        // The typed "+39 333 1234" must come out in the chat header as +393331234.
        regola.onNode(hasSetTextAction()).performTextInput("+39 333 1234")
        regola.onNodeWithContentDescription("Apri").performClick()
        regola.waitUntil(5_000) { regola.onAllNodesWithText("+393331234").fetchSemanticsNodes().isNotEmpty() }
        regola.onNodeWithText("←").performClick()
        // Back in the list, the entry for the typed number is still offered, shortened with an
        // ellipsis.
        regola.onNodeWithText("Scrivi al cellulare: +39 333…").assertExists()
    }

    private fun caricata(scena: ActivityScenario<MainActivity>): String? {
        var url: String? = null
        scena.onActivity {
            // MainActivity sets its WebView as the content view, so it is the first child of
            // android.R.id.content.
            val sito = it.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
            url = shadowOf(sito).lastLoadedUrl
        }
        return url
    }

    // La schermata principale carica la pagina chiesta, avvia gli avvisi e dice se è a schermo.
    @Test fun principaleCaricaLaPaginaChiesta() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val chiedi = Intent(app, MainActivity::class.java).putExtra("apri", "/messaggi/5551234")
        val scena = ActivityScenario.launch<MainActivity>(chiedi)
        // The expected URL is built from the same property set in portaChiusa, followed by the
        // path from the "apri" extra.
        assertEquals(System.getProperty("zaltalia.casa") + "/messaggi/5551234", caricata(scena))
        // onCreate asked for ServizioAvvisi to be started.
        assertEquals(ServizioAvvisi::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(ServizioAvvisi.appInVista)
        // Moving back to STARTED runs onPause, which clears the flag.
        scena.moveToState(Lifecycle.State.STARTED)
        assertFalse(ServizioAvvisi.appInVista)
        // A launch without "apri" falls back to /messaggi.
        assertEquals(System.getProperty("zaltalia.casa") + "/messaggi", caricata(ActivityScenario.launch(MainActivity::class.java)))
    }
}
