/*
 * Checks that the chat screen hands calls over to MainActivity, whether answering an incoming call
 * shown in the chat or starting a voice or video call. Each action starts MainActivity with an
 * "apri" path. aperta polls the started-activity queue, so every action is checked through the
 * next intent it produced.
 */
package it.zaltalia.app

import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Dalla chat si chiama (voce o video) e si risponde a chi sta chiamando.
@RunWith(RobolectricTestRunner::class)
class ChiamataDallaChatTest {
    @get:Rule val regola = regolaCompose()
    private val banco = Banco()

    @After fun chiudi() = banco.casa.ferma()

    private fun aperta(): String {
        var i: Intent? = null
        // nextStartedActivity removes the intent from the queue, so frames are stepped until one
        // appears.
        regola.aspettaChe { i = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; i != null }
        assertEquals(MainActivity::class.java.name, i!!.component!!.className)
        return i!!.getStringExtra("apri")!!
    }

    @Test fun chiamaERispondeDallaChat() {
        // lui calls before the chat opens, so the chat shows the incoming-call banner.
        banco.chiedi(banco.lui, "/messaggi/390001/chiama", mapOf("video" to "0", "sdp" to "{\"type\":\"offer\",\"sdp\":\"v=0\"}"))
        ActivityScenario.launch(ChatNativa::class.java)
        regola.apriChat("390002")
        regola.aspetta("Bruno Verdi ti chiama…")
        // Accepting from the banner opens the plain chat path, with no call query.
        regola.onNodeWithText("✓").performClick()
        assertEquals("/messaggi/390002", aperta())
        regola.onNodeWithContentDescription("Chiama").performClick()
        assertEquals("/messaggi/390002?chiama=voce", aperta())
        // La videocamera sta subito a sinistra del telefono.
        val telefono = regola.onNodeWithContentDescription("Chiama").fetchSemanticsNode().boundsInRoot
        val scarto = with(regola.density) { 20.dp.toPx() }
        regola.onRoot().performTouchInput { click(Offset(telefono.left - scarto, telefono.center.y)) }
        assertEquals("/messaggi/390002?chiama=video", aperta())
    }
}
