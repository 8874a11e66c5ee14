/*
 * Drives a single chat between io (390001) and lui (390002) on a server created with vita = 600.0.
 * It checks read ticks, reactions and the day header, sending text, replying by swipe or from the
 * menu, adding and removing a reaction, deleting for oneself or for everyone, and sends that fail.
 * Messages from lui are prepared through Banco before the chat opens. Results are read back with
 * testi, which picks the other party from the token.
 */
package it.zaltalia.app

import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Leggere, scrivere, citare, reagire, eliminare; e gli invii che non riescono.
@RunWith(RobolectricTestRunner::class)
class ConversazioneTest {
    @get:Rule val regola = regolaCompose()
    private val banco = Banco(vita = 600.0)

    @After fun chiudi() = banco.casa.ferma()

    /**
     * Waits for the given text so that the conversation is loaded before the test acts.
     */
    private fun apri(testo: String) {
        ActivityScenario.launch(ChatNativa::class.java)
        regola.apriChat("390002")
        regola.aspetta(testo)
    }

    private fun manda(testo: String) {
        regola.onNode(hasSetTextAction()).performTextInput(testo)
        // The Manda button shows up only once the field has text, so the test waits for it.
        regola.aspettaChe { regola.onAllNodesWithContentDescription("Manda").fetchSemanticsNodes().isNotEmpty() }
        regola.onNodeWithContentDescription("Manda").performTouchInput { click() }
    }

    /**
     * io's conversation is with 390002 and lui's with 390001.
     */
    private fun testi(gettone: String) = banco.righe(gettone, if (gettone == banco.io) "390002" else "390001").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }
    }

    @Test fun leggeLaConversazione() {
        val mio = banco.scrivi(banco.io, "390002", "Come va?").getString("id")
        // lui reading the conversation is what makes io's message show the double tick.
        banco.righe(banco.lui, "390001")
        banco.chiedi(banco.lui, "/messaggi/390001/reagisci", mapOf("cosa" to mio, "segno" to "👍"))
        banco.scrivi(banco.lui, "390001", "Bene")
        banco.scrivi(banco.lui, "390001", "E tu?")
        apri("E tu?")
        regola.aspetta("Bruno Verdi")
        regola.onNodeWithText("Come va?").assertExists()
        regola.onNodeWithText("Bene").assertExists()
        regola.onNodeWithText("OGGI").assertExists()
        regola.onNodeWithText(" ✓✓").assertExists()
        regola.aspetta("10 min  ")
        regola.onNodeWithText("👍").assertExists()
    }

    @Test fun mandaUnTesto() {
        banco.scrivi(banco.lui, "390001", "Ci sei?")
        apri("Ci sei?")
        manda("Eccomi")
        regola.aspetta("Eccomi")
        assertEquals("Eccomi", testi(banco.lui).last().getString("testo"))
    }

    @Test fun rispondeCitando() {
        banco.scrivi(banco.lui, "390001", "Domanda?")
        banco.scrivi(banco.lui, "390001", "Altra")
        apri("Altra")
        // A 300 px swipe to the right on a bubble starts a reply. The quoted text then shows
        // twice: in the bubble and in the reply preview.
        regola.onNodeWithText("Domanda?").performTouchInput { swipe(centerLeft, centerLeft + Offset(300f, 0f)) }
        regola.fotogrammi()
        regola.aspetta("Domanda?", 2)
        // ✕ cancels that reply, and the long press that follows opens the same reply from the menu
        // instead.
        regola.onNodeWithText("✕").performClick()
        regola.fotogrammi()
        regola.onNodeWithText("Altra").performTouchInput { longClick() }
        regola.aspetta("Elimina per me")
        regola.onNodeWithText("Rispondi").performClick()
        regola.aspetta("Altra", 2)
        manda("Risposta")
        regola.aspetta("Risposta")
        // The server stores the quoted message's text as citato.anteprima.
        assertEquals("Altra", testi(banco.lui).last().getJSONObject("citato").getString("anteprima"))
        regola.aspetta("Altra", 2)
    }

    @Test fun reagisceEToglie() {
        banco.scrivi(banco.lui, "390001", "Bella!")
        apri("Bella!")
        regola.onNodeWithText("Bella!").performTouchInput { longClick() }
        regola.aspetta("Elimina per me")
        // Picking the heart from the menu shows it under the bubble; tapping it there again
        // removes it.
        regola.onNodeWithText("❤️").performClick()
        regola.aspetta("❤️")
        val r = testi(banco.io).last().getJSONArray("reazioni").getJSONObject(0)
        // The server marks the reaction as mia for io.
        assertTrue(r.getString("segno") == "❤️" && r.getBoolean("mia"))
        regola.onNodeWithText("❤️").performClick()
        regola.aspettaChe { testi(banco.io).last().getJSONArray("reazioni").length() == 0 }
    }

    @Test fun eliminaPerMeEPerTutti() {
        banco.scrivi(banco.io, "390002", "Mio")
        banco.scrivi(banco.lui, "390001", "Suo")
        apri("Suo")
        regola.onNodeWithText("Suo").performTouchInput { longClick() }
        regola.aspetta("Elimina per me")
        // The menu on lui's message does not offer deleting for everyone.
        regola.onNodeWithText("Elimina per tutti").assertDoesNotExist()
        regola.onNodeWithText("Elimina per me").performClick()
        regola.aspettaChe { testi(banco.io).none { it.optString("testo") == "Suo" } }
        // Deleting for me leaves the message on lui's side.
        assertTrue(testi(banco.lui).any { it.optString("testo") == "Suo" })
        regola.onNodeWithText("Mio").performTouchInput { longClick() }
        regola.aspetta("Elimina per me")
        regola.onNodeWithText("Elimina per tutti").performClick()
        regola.aspettaChe { testi(banco.lui).none { it.optString("testo") == "Mio" } }
        // Deleting for everyone removes it from the server for lui and from the screen.
        regola.aspettaChe { regola.onAllNodesWithText("Mio").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun inviiCheNonRiescono() {
        ActivityScenario.launch(ChatNativa::class.java)
        regola.apriChat("399999")
        // Un testo bianco non parte: il server, che non conosce il numero, non risponde niente.
        regola.onNode(hasSetTextAction()).performTextInput("   ")
        regola.fotogrammi()
        regola.onRoot().performTouchInput { click(regola.accantoAlCampo(78)) }
        // A fixed pause, because a request that never happens cannot be waited for.
        Thread.sleep(500)
        regola.fotogrammi()
        regola.onNodeWithText("Numero sconosciuto.").assertDoesNotExist()
        manda("Pronto?")
        // The number is unknown to the server, so a real message gets this error.
        regola.aspetta("Numero sconosciuto.")
        // With the server stopped, the next send ends in the network error.
        banco.casa.ferma()
        manda("Ancora")
        regola.aspetta("Non mandato: la rete non risponde.")
    }
}
