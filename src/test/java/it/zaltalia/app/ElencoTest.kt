/*
 * Robolectric UI tests for the ChatNativa screen, with data prepared through Banco. The first test
 * fills the conversation list and checks its rows. It then opens and leaves a chat, and checks
 * that a box without digits opens nothing. The second test checks that an unknown session gets the
 * access message instead of the list.
 */
package it.zaltalia.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// L'elenco delle conversazioni e l'apertura di una chat.
@RunWith(RobolectricTestRunner::class)
class ElencoTest {
    @get:Rule val regola = regolaCompose()
    private val banco = Banco()

    /**
     * Stops banco.casa after each test, so a test never leaves it running for the next one.
     */
    @After fun chiudi() = banco.casa.ferma()

    @Test fun elencoEApertura() {
        val carla = banco.casa.utente("390003", "Carla Bianchi")
        banco.scrivi(banco.lui, "390001", "Ciao Anna")
        banco.scrivi(banco.io, "390003", "Sei lì?")
        // Carla sends a three-byte voice note with an X-Secondi header of 2.0 to 390001, so her
        // last message is a voice note rather than text.
        banco.chiedi(carla, "/messaggi/390001/voce", dati = byteArrayOf(1, 2, 3), intestazioni = mapOf("X-Secondi" to "2.0"))
        ActivityScenario.launch(ChatNativa::class.java)
        regola.aspetta("Bruno Verdi")
        regola.onNodeWithText("Ciao Anna").assertExists()
        regola.onNodeWithText("Carla Bianchi").assertExists()
        // Il mio testo che Carla non ha ancora preso, sopra il suo vocale.
        regola.onNodeWithText("Sei lì? — non consegnato").assertExists()
        regola.onNodeWithText("C").assertExists()

        regola.onNodeWithText("Bruno Verdi").performClick()
        regola.aspetta("+390002")
        regola.onNodeWithText("‹ Chat").performClick()
        regola.aspetta("Carla Bianchi")
        // Una casella senza cifre non apre niente.
        regola.onNode(hasSetTextAction()).performTextInput("abc")
        regola.fotogrammi()
        regola.onNodeWithContentDescription("Apri").performClick()
        regola.fotogrammi()
        // The back link of an open chat is missing, so tapping Apri with "abc" in the box opened
        // no chat.
        regola.onNodeWithText("‹ Chat").assertDoesNotExist()
    }

    @Test fun senzaSessioneChiedeLAccesso() {
        // The test enters as "sconosciuto", a user it never creates, so the launch finds no
        // session.
        banco.entra("sconosciuto")
        ActivityScenario.launch(ChatNativa::class.java)
        regola.aspetta("Serve l'accesso: entra prima dalla schermata principale dell'app.")
    }
}
