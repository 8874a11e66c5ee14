/*
 * Robolectric tests that drive ChatNativa through the Compose rule from regolaCompose and check
 * what reaches the fake server held by Banco. They cover voice notes recorded by holding the round
 * button, playback with a speed change, and photos and videos picked from a faked gallery. Each
 * test opens the chat with 390002 through apri, acts on screen, then either reads what the other
 * user sees with righeDiLui or waits for text. The Compose clock does not advance by itself, so
 * every check goes through aspetta or aspettaChe, which step frames. Some tests stop the server
 * early to reach the failure messages.
 */
package it.zaltalia.app

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration

// Vocali registrati e ascoltati, foto e filmati dalla galleria.
@RunWith(RobolectricTestRunner::class)
class AllegatiTest {
    @get:Rule val regola = regolaCompose()
    /**
     * A new Banco for each test instance; its init points the app's server properties at the fake
     * server and sets io's session cookie, so the app acts as 390001.
     */
    private val banco = Banco()
    /**
     * A getter, so each use takes the shadow of the current application.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @After fun chiudi() = banco.casa.ferma()

    /**
     * Launches the chat screen, then opens the conversation with 390002 by typing the number in
     * the list, as apriChat does.
     */
    private fun apri(): ActivityScenario<ChatNativa> =
        ActivityScenario.launch(ChatNativa::class.java).also { regola.apriChat("390002") }

    /**
     * The rows lui (390002) sees in his chat with 390001, which are the ones our side sent. An
     * empty array gives an empty list.
     */
    private fun righeDiLui() = banco.righe(banco.lui, "390001").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** Quello che il microfono ha sentito, dove l'app registra. */
    private fun microfono(scena: ActivityScenario<ChatNativa>) =
        scena.onActivity { File(it.cacheDir, "vocale.m4a").writeBytes(byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112)) }

    /** Tiene premuto il tasto tondo per [ms] millisecondi. */
    private fun tieniPremuto(scena: ActivityScenario<ChatNativa>, ms: Long) {
        // 78 dp to the right of the text field, where accantoAlCampo places the round button.
        val tasto = regola.accantoAlCampo(78)
        regola.onRoot().performTouchInput { down(tasto) }
        // The file is written while the button is still held, so the app finds content in cacheDir
        // when the press ends. With ms = 0, the press counts as too short.
        microfono(scena)
        Thread.sleep(ms)
        regola.onRoot().performTouchInput { up() }
        // Steps a few frames so the screen reflects the release before the caller checks it.
        regola.fotogrammi()
    }

    /** La galleria risponde con questi contenuti. */
    private fun scegli(scena: ActivityScenario<ChatNativa>, voce: String, vararg contenuti: ByteArray) {
        // 21 dp right of the field hits the paperclip, which opens the menu that holds the voce
        // entry.
        regola.onRoot().performTouchInput { click(regola.accantoAlCampo(21)) }
        regola.aspetta(voce)
        regola.onNodeWithText(voce).performClick()
        scena.onActivity { a ->
            val uri = contenuti.indices.map { Uri.parse("content://galleria/$voce/$it") }
            // Registers each stream so the activity's contentResolver returns those bytes for that
            // URI.
            uri.zip(contenuti).forEach { (u, c) -> shadowOf(a.contentResolver).registerInputStream(u, ByteArrayInputStream(c)) }
            // The first URI seeds the ClipData and the rest are added as extra items, as a
            // multi-select picker returns them. contenuti must not be empty, or uri[0] throws.
            val scelte = ClipData.newRawUri(null, uri[0]).apply { uri.drop(1).forEach { addItem(ClipData.Item(it)) } }
            // Answers the picker intent that the activity just started, with RESULT_OK and the
            // chosen items.
            shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = scelte })
        }
    }

    /**
     * Encodes a real 40×30 bitmap as JPEG at quality 90, so the bytes decode as an image.
     */
    private fun jpeg() = java.io.ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    @Test fun registraEMandaUnVocale() {
        // Permission is granted before launch, so holding the button starts recording without a
        // prompt.
        app.grantPermissions(RECORD_AUDIO)
        val scena = apri()
        tieniPremuto(scena, 1300)
        // A 1.3 s hold should show up as a sent note whose label contains 1″.
        regola.aspetta(" vocale, 1″")
        // The server stores the duration in voce.secondi, which must be at least a second.
        assertTrue(righeDiLui().last().getJSONObject("voce").getDouble("secondi") >= 1.0)
    }

    @Test fun bloccaIlVocaleEPoiLoManda() {
        app.grantPermissions(RECORD_AUDIO)
        val scena = apri()
        val tasto = regola.accantoAlCampo(78)
        // Dragging up 200 px before lifting locks the recording. After the release, the Annulla
        // button stays on screen and recording goes on.
        regola.onRoot().performTouchInput { down(tasto); moveBy(Offset(0f, -200f)); up() }
        regola.aspetta("Annulla")
        microfono(scena)
        Thread.sleep(1100)
        // A tap on the same spot sends the locked recording.
        regola.onRoot().performTouchInput { click(tasto) }
        regola.aspetta(" vocale, 1″")
    }

    @Test fun vocaleCortoOSenzaMicrofono() {
        app.grantPermissions(RECORD_AUDIO)
        val scena = apri()
        // A zero-length hold gives the too-short message and sends nothing.
        tieniPremuto(scena, 0)
        regola.aspetta("Vocale troppo corto: tieni premuto.")
        // With the permission now denied, the second hold cannot record. The denied result is then
        // delivered to the activity directly, as the system would after the prompt.
        app.denyPermissions(RECORD_AUDIO)
        tieniPremuto(scena, 0)
        scena.onActivity { it.onRequestPermissionsResult(81, arrayOf(RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED)) }
        regola.aspetta("Senza microfono niente vocali.")
        // Neither attempt reached the server.
        assertTrue(righeDiLui().isEmpty())
    }

    @Test fun suonaUnVocaleACambiaVelocita() {
        // Set first so that the speed button starts at 1× and one tap leads to 1,5×, whatever
        // earlier tests chose.
        VelocitaVocale.scelta = 1.0f
        // lui uploads two 3-byte voice notes that declare 3 seconds through the X-Secondi header.
        repeat(2) { banco.chiedi(banco.lui, "/messaggi/390001/voce", dati = byteArrayOf(1, 2, 3), intestazioni = mapOf("X-Secondi" to "3")) }
        // The server's file name for the first note, as io sees it.
        val file = banco.righe(banco.io, "390002").getJSONObject(0).getJSONObject("voce").getString("file")
        val scena = apri()
        regola.aspetta("▶", 2)
        scena.onActivity {
            // The cache path where the app keeps a downloaded note. Registering a 3000 ms duration
            // for it lets ShadowMediaPlayer play it.
            val disco = File(it.cacheDir, "chat/chat-$file").path
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(disco), ShadowMediaPlayer.MediaInfo(3000, 0))
        }
        regola.onAllNodesWithText("▶")[0].performClick()
        regola.aspetta("1×")
        regola.onNodeWithText("1×").performClick()
        regola.aspetta("1,5×")
        assertEquals(1.5f, VelocitaVocale.scelta)
        // Advances the main looper 4 s, past the 3000 ms length, so playback ends and both play
        // buttons return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        regola.aspetta("▶", 2)
        // Il secondo non si scarica: il server non c'è più.
        banco.casa.ferma()
        // The second note has not been downloaded yet and the server is gone, so the tap ends in
        // the download error.
        regola.onAllNodesWithText("▶")[1].performClick()
        regola.aspetta("Vocale non scaricato.")
    }

    @Test fun mandaFotografie() {
        val scena = apri()
        // Two photos are picked in one go, and both must reach the server and appear as images.
        scegli(scena, "  Fotografie", jpeg(), jpeg())
        regola.aspettaChe { righeDiLui().count { it.has("foto") } == 2 }
        regola.aspettaChe { regola.onAllNodesWithContentDescription("Fotografia").fetchSemanticsNodes().size == 2 }
    }

    @Test fun mandaEGuardaUnFilmato() {
        val scena = apri()
        // A small byte array is enough for the app to send it as a video.
        scegli(scena, "  Filmati", byteArrayOf(0, 0, 0, 32, 102, 116, 121, 112))
        regola.aspetta("🎬 Filmato — tocca per guardarlo")
        // The server records the type as video/mp4.
        assertEquals("video/mp4", righeDiLui().last().getJSONObject("video").getString("tipo"))
        regola.onNodeWithText("🎬 Filmato — tocca per guardarlo").performClick()
        var vista: Intent? = null
        // Tapping the bubble hands the video to another app, so the test polls for the next
        // started activity.
        regola.aspettaChe { vista = app.nextStartedActivity; vista != null }
        assertEquals(Intent.ACTION_VIEW, vista!!.action)
        assertEquals("video/mp4", vista!!.type)
        // The video is shared through a content URI with this authority, not through a file path.
        assertEquals("it.opsmobile.chat.file", vista!!.data!!.authority)
        // Una riga senza il tipo del filmato lo apre come mp4.
        assertEquals("video/mp4", Riga(JSONObject("""{"video": {"file": "m1.mp4"}}""")).videoTipo)
    }

    @Test fun allegatiSenzaServer() {
        val scena = apri()
        // The server is stopped only after the chat has opened, so the screen is loaded but every
        // upload fails.
        banco.casa.ferma()
        scegli(scena, "  Fotografie", jpeg())
        regola.aspetta("Fotografia non mandata.")
        scegli(scena, "  Filmati", byteArrayOf(1, 2))
        regola.aspetta("Filmato non mandato.")
    }
}
