/*
 * Starts ServizioAvvisi against Banco's server and polls the shadow NotificationManager for what
 * the service posts. These are a conversation notification tagged with the sender's number under
 * id 3, a call notification with no tag under id 2, and an access request with no tag under id 3.
 * Each case is triggered by server requests made as the other user. aspetta checks every 50 ms for
 * up to 10 s. The last test checks that AvvioCompletato starts the service only for the boot
 * broadcast.
 */
package it.zaltalia.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.core.app.NotificationCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

// Il servizio degli avvisi, con la lunga attesa sul server finto.
@RunWith(RobolectricTestRunner::class)
class AvvisiTest {
    private val banco = Banco()
    private val app = RuntimeEnvironment.getApplication()
    private val avvisi = shadowOf(app.getSystemService(NotificationManager::class.java))
    private var servizio: ServiceController<ServizioAvvisi>? = null

    @After fun chiudi() {
        servizio?.destroy()
        banco.casa.ferma()
    }

    private fun avvia() {
        // Cleared before start, so the service behaves as it does with the app off screen.
        ServizioAvvisi.appInVista = false
        // Creates the service and delivers a first start command with flags 0 and startId 1.
        servizio = Robolectric.buildService(ServizioAvvisi::class.java).create().startCommand(0, 1)
    }

    private fun aspetta(condizione: () -> Boolean) {
        val fine = System.currentTimeMillis() + 10_000
        // The test fails on timeout instead of waiting forever.
        while (!condizione()) { assertTrue(System.currentTimeMillis() < fine); Thread.sleep(50) }
    }

    /**
     * Text of the first message in the notification's MessagingStyle. A missing notification gives
     * null.
     */
    private fun testo(avviso: Notification?) = avviso?.let {
        NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it)!!.messages[0].text.toString()
    }

    /**
     * lui places an audio-only call to io and returns the call id from the server.
     */
    private fun chiama() = banco.chiedi(banco.lui, "/messaggi/390001/chiama", mapOf("video" to "0", "sdp" to "{}")).getString("id")

    @Test fun avvisaMessaggiEChiamate() {
        avvia()
        assertEquals("Ops!", shadowOf(servizio!!.get()).lastForegroundNotification.extras.getString("android.title"))
        banco.scrivi(banco.lui, "390001", "Uno")
        val due = banco.scrivi(banco.lui, "390001", "Due").getString("id")
        // Two unread messages are folded into one notification whose text counts them.
        aspetta { testo(avvisi.getNotification("390002", 3)) == "2 nuovi messaggi" }
        val primo = avvisi.getNotification("390002", 3)
        // Una reazione cambia lo stato ma non i messaggi da leggere: nessun avviso nuovo.
        banco.chiedi(banco.lui, "/messaggi/390001/reagisci", mapOf("cosa" to due, "segno" to "👍"))
        // A missing change cannot be polled for, so the test sleeps. assertSame then shows that
        // the notification object was not replaced.
        Thread.sleep(1500)
        assertSame(primo, avvisi.getNotification("390002", 3))

        val prima = chiama()
        aspetta { avvisi.getNotification(null, 2) != null }
        banco.chiedi(banco.lui, "/messaggi/390001/riaggancia", mapOf("id" to prima, "perche" to "tasto"))
        // Hanging up on the server side removes the call notification.
        aspetta { avvisi.getNotification(null, 2) == null }
        // Rifiutata dall'avviso: il servizio lo dice al server.
        val seconda = chiama()
        aspetta { avvisi.getNotification(null, 2) != null }
        // The reject action arrives as a second start command, startId 2, with the call id and the
        // caller's number.
        servizio!!.withIntent(Intent(app, ServizioAvvisi::class.java).setAction(ServizioAvvisi.AZIONE_RIFIUTA)
            .putExtra("id", seconda).putExtra("numero", "390002")).startCommand(0, 2)
        // The notification is gone as soon as the command returns, before the server has answered.
        assertNull(avvisi.getNotification(null, 2))
        aspetta { banco.casa.chiamate.last().perche == "rifiutata" }

        // La conversazione esce dall'elenco: il suo avviso se ne va.
        val righe = banco.righe(banco.io, "390002")
        // io deletes every row for himself only (tutti = 0). Once the conversation is empty, its
        // notification must disappear.
        for (i in 0 until righe.length()) {
            banco.chiedi(banco.io, "/messaggi/390002/elimina", mapOf("cosa" to righe.getJSONObject(i).getString("id"), "tutti" to "0"))
        }
        aspetta { avvisi.getNotification("390002", 3) == null }
    }

    @Test fun senzaSessioneChiedeLAccesso() {
        // Replaces io's session cookie with an unknown token before the service starts.
        banco.entra("scaduta")
        avvia()
        aspetta { avvisi.getNotification(null, 3) != null }
        assertEquals("Serve l’accesso: apri l’app", testo(avvisi.getNotification(null, 3)))
    }

    @Test fun parteDopoLAccensione() {
        // Broadcasts other than boot completion start nothing.
        AvvioCompletato().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(shadowOf(app).nextStartedService)
        AvvioCompletato().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(ServizioAvvisi::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
