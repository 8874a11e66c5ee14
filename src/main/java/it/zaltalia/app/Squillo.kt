/*
 * Runs the incoming-call screen as a small string state machine, 'squilla' → 'preparata' →
 * 'parla', with 'finita' reachable from any of them. One effect prepares the call object off the
 * main thread and moves to 'preparata'. Another effect answers only once the user has asked and
 * the phase is 'preparata'. A polling loop ends the call when the server reports it closed, and a
 * fourth effect counts talk seconds and finishes the activity after 'finita'. The buttons write
 * the same state objects, so the UI is redrawn from fase, vogliRispondere and secondi.
 */
package it.zaltalia.app

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Fixed palette: NOTTE is the background, CELESTE the placeholder avatar and active speaker
 * button, VERDE the answer button, ROSSO the hang-up buttons.
 */
private val NOTTE = Color(0xFF111823)
private val CELESTE = Color(0xFF14759F)
private val VERDE = Color(0xFF1D6B45)
private val ROSSO = Color(0xFF9C2C22)

/** Schermata di una chiamata in arrivo: squillo, risposta e conversazione. */
@Composable
internal fun Squillo(casa: SchermataSquillo, id: String, numero: String, nome: String,
            rispondiSubito: Boolean) {
    // squilla → preparata → parla | finita
    val fase = remember { mutableStateOf("squilla") }
    // Stays null until cercaChiamata returns a call; every use checks for null, so pressing a
    // button earlier acts on nothing.
    val motore = remember { mutableStateOf<ChiamataNativa?>(null) }
    // Seeded from rispondiSubito, so with true the answer effect fires as soon as the phase
    // reaches 'preparata', without a tap.
    val vogliRispondere = remember { mutableStateOf(rispondiSubito) }
    val secondi = remember { mutableStateOf(0) }
    // Speakerphone flag; each tap on the speaker button flips it and passes the new value to
    // vivavoce.
    val viva = remember { mutableStateOf(false) }

    // Foto e preassociazione partono insieme, mentre squilla.
    val foto = produceState<Bitmap?>(null, numero) {
        // Keyed on numero and loaded on the IO dispatcher; while it is null, the initial-letter
        // avatar is shown instead.
        value = withContext(Dispatchers.IO) { caricaRitratto(numero) }
    }

    LaunchedEffect(Unit) {
        // The fase state object itself is handed to cercaChiamata along with numero, casa and id.
        val m = withContext(Dispatchers.IO) { cercaChiamata(numero, casa, id, fase) }
        // A null result ends the screen; the fase-keyed effect then closes the activity after 700
        // ms.
        if (m == null) {
            fase.value = "finita"
        } else {
            // The call is stored before the phase changes, so the answer effect always finds
            // motore set once it sees 'preparata'.
            motore.value = m
            // La chiusura arrivata durante l'associazione non deve rivivere.
            if (fase.value == "squilla") fase.value = "preparata"
        }
    }

    // Si risponde solo quando l'utente lo chiede e la chiamata e' preparata.
    LaunchedEffect(vogliRispondere.value, fase.value) {
        if (!vogliRispondere.value) return@LaunchedEffect
        // Keyed on both values, so it reruns when either changes. For example, a tap during
        // 'squilla' returns at the phase check, then the effect runs again when fase becomes
        // 'preparata'.
        val m = motore.value ?: return@LaunchedEffect
        if (fase.value != "preparata") return@LaunchedEffect
        // Con una chiamata vera sotto il dito il trillo deve tacere da solo.
        casa.spegniAvviso()
        val ok = withContext(Dispatchers.IO) { confermaChiamata(m) }
        // Only failure changes the phase here; success leaves fase as it is.
        if (!ok) fase.value = "finita"
    }

    // Chiede al server lo stato della chiamata finche' non e' finita; se
    // dall'altra parte e' chiusa, si chiude anche qui.
    LaunchedEffect(Unit) {
        // Checked once, when the loop is launched; after that, only the check at the end of each
        // round stops it.
        if (fase.value == "finita") return@LaunchedEffect
        while (true) {
            val stato = withContext(Dispatchers.IO) { leggiRisposta(numero) }
            // A null reply or any code other than 200 is ignored, and polling simply continues.
            if (stato != null && stato.codice == 200) {
                val s = stato.corpo.optString("stato")
                if (s == "chiusa" || s == "niente" || s == "persa") {
                    // Before the conversation, the line is dropped with chiudiLineaCaduta and the
                    // ringer silenced. During 'parla', abbandonaChiamata is used instead, and in
                    // 'finita' nothing is done.
                    if (fase.value == "squilla" || fase.value == "preparata") {
                        motore.value?.let {
                            withContext(Dispatchers.IO) { chiudiLineaCaduta(it) }
                        }
                        casa.spegniAvviso()
                        fase.value = "finita"
                    } else if (fase.value == "parla") {
                        motore.value?.let {
                            withContext(Dispatchers.IO) { abbandonaChiamata(it) }
                        }
                        fase.value = "finita"
                    }
                }
            }
            // Polls faster while talking: every 700 ms instead of every 1000 ms.
            val dormi = if (fase.value == "parla") 700L else 1000L
            delay(dormi)
            // The exit check comes after the sleep, so the loop stops at most one interval after
            // 'finita'.
            if (fase.value == "finita") break
        }
    }

    // Conteggio dei secondi in comunicazione, e chiusura pulita in coda.
    LaunchedEffect(fase.value) {
        // Each entry into 'parla' restarts the counter at 0; any phase change relaunches this
        // effect, which cancels the loop.
        if (fase.value == "parla") {
            secondi.value = 0
            while (fase.value == "parla") { delay(1000); secondi.value++ }
        }
        // The 700 ms pause leaves 'Chiamata terminata' on screen before casa.finish().
        if (fase.value == "finita") { delay(700); casa.finish() }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(NOTTE),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(90.dp))
        if (foto.value != null) {
            Image(
                bitmap = foto.value!!.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(110.dp).clip(CircleShape),
            )
        } else {
            Box(
                modifier = Modifier.size(110.dp).background(CELESTE, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // First letter of nome, upper-cased; an empty nome gives empty text.
                Text(
                    nome.take(1).uppercase(),
                    color = Color.White,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Text(
            nome,
            color = Color.White,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 18.dp),
        )
        val stato = when {
            // Minutes and zero-padded seconds; for example, 75 seconds shows as '1:15'.
            fase.value == "parla" -> "%d:%02d".format(secondi.value / 60, secondi.value % 60)
            fase.value == "finita" -> "Chiamata terminata"
            // Shown after the answer is requested, by a tap or by rispondiSubito, until the phase
            // becomes 'parla'.
            vogliRispondere.value -> "Mi collego…"
            else -> "Chiamata in arrivo"
        }
        Text(
            stato,
            color = Color.White.copy(alpha = 0.8f),
            fontSize = 16.sp,
            modifier = Modifier.padding(top = 6.dp),
        )
        Spacer(Modifier.weight(1f))
        // A conversazione avviata i comandi sono altoparlante e chiusura.
        if (fase.value == "parla") {
            Row(
                modifier = Modifier.padding(bottom = 70.dp),
                horizontalArrangement = Arrangement.spacedBy(34.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    modifier = Modifier.size(64.dp)
                        .background(if (viva.value) CELESTE else Color.White.copy(alpha = 0.15f), CircleShape)
                        .clickable {
                            // Local state flips first; if motore is still null, only the button
                            // color changes.
                            viva.value = !viva.value
                            motore.value?.vivavoce(viva.value)
                        },
                    contentAlignment = Alignment.Center,
                ) { Text("🔊", fontSize = 26.sp) }
                Box(
                    modifier = Modifier.size(64.dp).background(ROSSO, CircleShape)
                        .clickable {
                            val m = motore.value
                            // The phase is set before chiudi, so the UI and polling stop at once,
                            // while the blocking close runs on a separate thread.
                            fase.value = "finita"
                            Thread { m?.chiudi("tasto") }.start()
                        },
                    contentAlignment = Alignment.Center,
                ) { Text("📵", fontSize = 26.sp) }
            }
        } else if (fase.value != "finita") {
            Row(
                modifier = Modifier.padding(bottom = 70.dp),
                horizontalArrangement = Arrangement.spacedBy(60.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    modifier = Modifier.size(72.dp).background(ROSSO, CircleShape)
                        .clickable {
                            // The reject path silences the ringer, marks the call finished, then
                            // abandons the call and sends a 'rifiutata' hang-up to the server on a
                            // background thread. Each step swallows its own exceptions, so the
                            // message is still sent even if abbandona throws.
                            casa.spegniAvviso()
                            val m = motore.value
                            fase.value = "finita"
                            Thread {
                                try { m?.abbandona() } catch (_: Exception) {}
                                try {
                                    Rete.mandaModulo(
                                        "/messaggi/$numero/riaggancia",
                                        mapOf("id" to id, "perche" to "rifiutata"),
                                    )
                                } catch (_: Exception) {}
                            }.start()
                        },
                    contentAlignment = Alignment.Center,
                ) { Text("✕", color = Color.White, fontSize = 28.sp) }
                Box(
                    modifier = Modifier.size(72.dp).background(VERDE, CircleShape)
                        .clickable { vogliRispondere.value = true },
                    contentAlignment = Alignment.Center,
                ) { Text("✓", color = Color.White, fontSize = 28.sp) }
            }
        }
    }
}
