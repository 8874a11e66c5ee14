package it.zaltalia.app

import android.media.MediaRecorder
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.webrtc.VideoTrack
import java.util.Locale

internal val INCHIOSTRO: Color = Color(0xFF3C3C3B)

internal val CELESTE: Color = Color(0xFF0057FC)

internal val SFONDO: Color = Color(0xFFF2F3F5)

internal val CARTA: Color = Color(0xFFFFFFFF)

internal val TENUE: Color = Color(0xFF6B6B6A)

private val ROSSO: Color = Color(0xFFD03B2F)

internal val FILO: Color = Color(0xFFE3E4E6)

private val NOTTE: Color = Color(0xFF3C3C3B)

private val SEGNI =
    listOf("👍", "❤️", "😂", "😮", "😢", "🙏", "🤦")

@Composable
internal fun Conversazione(
    nativa: ChatNativa,
    voce: Voce,
    chiudi: () -> Unit
) {
    val righe =
        remember {
            // The list starts from the rows cached for this number, so something shows before the
            // first reload. It starts empty when nothing is cached.
            mutableStateOf<List<Riga>>((Ricordo.righe[voce.numero]?.map({ m ->
                Riga(m)
            }) ?: emptyList()))
        }

    // The current time is kept in seconds as a Double, the same unit as lettoFinoA.
    val adesso =
        remember { mutableStateOf(System.currentTimeMillis() / 1000.0) }

    val lettoFinoA =
        remember { mutableStateOf(0.0) }

    val nomeAltro =
        remember {
            mutableStateOf(voce.nome)
        }

    val miaChiave =
        remember {
            mutableStateOf("")
        }

    val testo = remember { mutableStateOf("") }

    val guaio =
        remember { mutableStateOf("") }

    val inVolo =
        remember {
            mutableStateOf<List<String>>(emptyList<String>())
        }

    val registratore =
        remember { mutableStateOf<MediaRecorder?>(null) }

    val registroFermo =
        remember { mutableStateOf(false) }

    val secondiRegistro =
        remember { mutableStateOf(0) }

    val registroDa =
        remember { mutableStateOf(0L) }

    val rispostaA =
        remember { mutableStateOf<Riga?>(null) }

    val scegliAllegato =
        remember { mutableStateOf(false) }

    val menuSu =
        remember { mutableStateOf<Riga?>(null) }

    val telefonata =
        remember {
            mutableStateOf<ChiamataNativa?>(null)
        }

    val tracciaSua =
        remember {
            mutableStateOf<VideoTrack?>(null)
        }

    val faseChiamata =
        remember {
            mutableStateOf("")
        }

    val entranteId =
        remember {
            mutableStateOf("")
        }

    // Marked unused and not read anywhere in this function.
    @Suppress("UNUSED_VARIABLE")
    val nota =
        remember {
            mutableStateOf("")
        }

    val inPreparazione =
        remember {
            mutableStateOf<ChiamataNativa?>(null)
        }

    val secondiChiamata =
        remember { mutableStateOf(0) }

    val rispostaMessa =
        remember {
            mutableStateOf(false)
        }

    val coroutineScope =
        rememberCoroutineScope()

    val scorrimento =
        rememberLazyListState()

    // Loads the own chat key, then refreshes the messages every two seconds
    // and scrolls to the bottom when new ones arrive.
    LaunchedEffect(Unit) {
        val io = withContext(Dispatchers.IO) { Rete.get("/messaggi/io") }
        // If the request fails, the key stays empty. The "Elimina per tutti" choice then stays
        // hidden, since it needs a non-empty key.
        miaChiave.value = io?.corpo?.optString("chat") ?: ""
        while (true) {
            val prima = righe.value.size
            conversazioneRicarica(voce, righe, lettoFinoA, nomeAltro)
            adesso.value = System.currentTimeMillis() / 1000.0
            // The list scrolls only when the reload added rows, so reading older messages is not
            // interrupted by every two-second refresh.
            if (righe.value.size > prima && righe.value.isNotEmpty()) {
                scorrimento.scrollToItem(righe.value.size - 1)
            }
            delay(2000L)
        }
    }
    // Polls the call state: incoming calls, the other side's answer and hang-ups.
    LaunchedEffect(Unit) {
        // This loop also lives as long as the screen and drives the incoming banner and the call's
        // end.
        var attiva: Boolean
        while (true) {
            // attiva is captured before the request, so a hang-up reported in this round only
            // closes a call that was already ringing, talking or dialling when the round began.
            attiva = telefonata.value != null &&
                (faseChiamata.value == "squilla" || faseChiamata.value == "parla" || faseChiamata.value == "chiamo")
            val r = withContext(Dispatchers.IO) { Rete.get("/messaggi/chiamata/" + voce.numero) }
            if (r != null && r.codice == 200) {
                val stato = r.corpo.optString("stato")
                val daMe = r.corpo.optBoolean("da_me")
                if (stato == "squilla" && !daMe) {
                    entranteId.value = r.corpo.optString("id")
                } else if (stato == "risposta" && daMe && telefonata.value != null && !rispostaMessa.value) {
                    rispostaMessa.value = true
                    val risposta = r.corpo.optString("risposta")
                    withContext(Dispatchers.IO) { telefonata.value?.rispostaRemota(risposta) }
                } else if ((stato == "chiusa" || stato == "niente" || stato == "persa") && attiva &&
                    (telefonata.value?.idChiamata ?: "").isNotEmpty()
                ) {
                    withContext(Dispatchers.IO) { telefonata.value?.chiudi("remoto") }
                    telefonata.value = null
                    entranteId.value = ""
                } else if (stato != "squilla" && telefonata.value == null) {
                    entranteId.value = ""
                    val preparata = inPreparazione.value
                    if (preparata != null) {
                        inPreparazione.value = null
                        Thread { preparata.abbandona() }.start()
                    }
                }
            }
            // The poll rate follows urgency: 400 ms while our own call is ringing, so the answer
            // is picked up quickly; 2000 ms when idle with nothing incoming; 700 ms otherwise.
            delay(
                if (telefonata.value != null && faseChiamata.value == "squilla") 400L
                else if (!attiva && entranteId.value.isEmpty()) 2000L
                else 700L
            )
        }
    }
    // Each time the phase becomes "parla" the counter restarts from 0. The loop ends on its own
    // when the phase changes, because the effect is keyed on it.
    LaunchedEffect(faseChiamata.value) {
        if (faseChiamata.value != "parla") return@LaunchedEffect
        secondiChiamata.value = 0
        while (faseChiamata.value == "parla") {
            delay(1000L)
            secondiChiamata.value = secondiChiamata.value + 1
        }
    }
    LaunchedEffect(registratore.value) {
        while (registratore.value != null) {
            // Elapsed time is recomputed from registroDa instead of counted up, so the 250 ms
            // ticks cannot drift. For example, 61500 ms elapsed gives 61, shown as "1:01".
            secondiRegistro.value = ((System.currentTimeMillis() - registroDa.value) / 1000).toInt()
            delay(250L)
        }
        // The counter returns to 0 once the recorder is cleared, ready for the next recording.
        secondiRegistro.value = 0
    }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().background(NOTTE).padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "\u2190",
                Modifier.clickable { chiudi() }.padding(8.dp),
                color = Color.White,
                fontSize = 22.sp
            )
            Tondo(voce)
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text(
                    nomeAltro.value,
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                Text(
                    "+" + voce.numero,
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 12.sp
                )
            }
            Box(Modifier.clickable { conversazioneChiama(voce, nativa, true) }.padding(8.dp)) {
                IconaVideocamera(Color.White, 24.dp)
            }
            Box(Modifier.clickable { conversazioneChiama(voce, nativa) }.padding(8.dp)) {
                Icon(Icons.Filled.Call, "Chiama", Modifier.size(22.dp), tint = Color.White)
            }
        }
        // The incoming-call banner is shown only while no call of our own is open, even if
        // entranteId is set.
        if (entranteId.value.isNotEmpty() && telefonata.value == null) {
            Row(
                Modifier.fillMaxWidth().background(CELESTE).padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "\ud83d\udcde " + nomeAltro.value + " ti chiama\u2026",
                    Modifier.weight(1f),
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold
                )
                Box(
                    Modifier.size(42.dp)
                        .background(Color(0xFF1D6B45), CircleShape)
                        .clickable { conversazioneRispondi(nativa, voce, entranteId) },
                    contentAlignment = Alignment.Center
                ) {
                    Text("\u2713", color = Color.White, fontSize = 18.sp)
                }
            }
        }
        // The call is read once into tel so the video branch works on one stable object during
        // this composition.
        val tel = telefonata.value
        if (tel != null && tel.conVideo) {
            // Video calls switch to the loudspeaker once per call object.
            LaunchedEffect(tel) { tel.vivavoce(true) }
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                val sua = tracciaSua.value
                if (sua != null) {
                    Quadro(sua, false, Modifier.fillMaxSize(), false)
                } else {
                    Column(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            nomeAltro.value,
                            color = Color.White,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            when (faseChiamata.value) {
                                "chiamo" -> "Chiamo\u2026"
                                "squilla" -> "Squilla\u2026"
                                else -> ""
                            },
                            color = Color.White.copy(alpha = 0.8f)
                        )
                    }
                }
                tel.tracciaMia?.let { mia ->
                    Quadro(
                        mia,
                        true,
                        Modifier.align(Alignment.TopEnd)
                            .padding(12.dp)
                            .size(110.dp, 150.dp)
                            .clip(RoundedCornerShape(10.dp)),
                        true
                    )
                }
                Row(Modifier.align(Alignment.BottomCenter).padding(bottom = 40.dp)) {
                    Box(
                        Modifier.size(64.dp)
                            .background(Color(0xFFE53935), CircleShape)
                            .clickable {
                                // The state is cleared before closing so the screen leaves the
                                // video view at once. chiudi runs on a plain thread so it never
                                // blocks the click handler.
                                telefonata.value = null
                                tracciaSua.value = null
                                Thread { tel.chiudi("tasto") }.start()
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Filled.Call,
                            "Riaggancia",
                            Modifier.size(30.dp).rotate(135f),
                            tint = Color.White
                        )
                    }
                }
            }
        } else if (telefonata.value == null) {
            LazyColumn(
                Modifier.weight(1f).padding(horizontal = 10.dp),
                state = scorrimento,
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Rows are listed by index and each one opens the action menu for that row.
                items(righe.value.size) { indice ->
                    val riga = righe.value[indice]
                    Text(
                        riga.anteprimaBreve,
                        Modifier.clickable { menuSu.value = riga },
                        color = INCHIOSTRO
                    )
                }
                // Messages still being sent come after the loaded rows, in the order they were
                // typed.
                items(inVolo.value) { inAttesa ->
                    Text(inAttesa, color = TENUE)
                }
            }
            if (guaio.value.isNotEmpty()) {
                Text(
                    guaio.value,
                    Modifier.padding(horizontal = 14.dp),
                    color = ROSSO,
                    fontSize = 13.sp
                )
            }
            val scelto = menuSu.value
            if (scelto != null) {
                Column(
                    Modifier.fillMaxWidth().background(CARTA).border(1.dp, FILO).padding(10.dp)
                ) {
                    Row {
                        for (segno in SEGNI) {
                            Text(
                                segno,
                                Modifier.weight(1f).clickable {
                                    conversazioneReagisci(
                                        coroutineScope, menuSu, voce, righe, lettoFinoA, nomeAltro, scelto, segno
                                    )
                                },
                                fontSize = 24.sp,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                    Row(
                        Modifier.padding(top = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(18.dp)
                    ) {
                        Text(
                            "Rispondi",
                            Modifier.clickable {
                                rispostaA.value = scelto
                                menuSu.value = null
                            },
                            color = CELESTE,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            "Elimina per me",
                            Modifier.clickable {
                                conversazioneElimina(
                                    coroutineScope, menuSu, voce, righe, lettoFinoA, nomeAltro, scelto, false
                                )
                            },
                            color = TENUE
                        )
                        // "Elimina per tutti" is offered only for messages whose sender equals our
                        // own chat key.
                        if (miaChiave.value.isNotEmpty() && scelto.da == miaChiave.value) {
                            Text(
                                "Elimina per tutti",
                                Modifier.clickable {
                                    conversazioneElimina(
                                        coroutineScope, menuSu, voce, righe, lettoFinoA, nomeAltro, scelto, true
                                    )
                                },
                                color = ROSSO
                            )
                        }
                        Text(
                            "Chiudi",
                            Modifier.clickable { menuSu.value = null },
                            color = TENUE
                        )
                    }
                }
            }
            if (scegliAllegato.value) {
                Row(
                    Modifier.fillMaxWidth()
                        .background(CARTA)
                        .border(1.dp, FILO)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(26.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        Modifier.clickable {
                            scegliAllegato.value = false
                            // The callback is set before the gallery opens, so the result always
                            // lands on this conversation. On a result it clears the error and
                            // reloads.
                            nativa.suFotoScelta = { _ ->
                                coroutineScope.launch {
                                    guaio.value = ""
                                    conversazioneRicarica(voce, righe, lettoFinoA, nomeAltro)
                                }
                            }
                            nativa.apriGalleria()
                        },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconaFotocamera(INCHIOSTRO, 22.dp)
                        Text("  Fotografie", color = INCHIOSTRO, fontWeight = FontWeight.SemiBold)
                    }
                    Row(
                        Modifier.clickable {
                            scegliAllegato.value = false
                            // Same pattern as for photos; both callback arguments are ignored and
                            // only a reload follows.
                            nativa.suVideoScelto = { _, _ ->
                                coroutineScope.launch {
                                    guaio.value = ""
                                    conversazioneRicarica(voce, righe, lettoFinoA, nomeAltro)
                                }
                            }
                            nativa.apriGalleriaVideo()
                        },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconaVideocamera(INCHIOSTRO, 22.dp)
                        Text("  Filmati", color = INCHIOSTRO, fontWeight = FontWeight.SemiBold)
                    }
                    Text(
                        "Annulla",
                        Modifier.weight(1f).clickable { scegliAllegato.value = false },
                        color = TENUE,
                        textAlign = TextAlign.End
                    )
                }
            }
            val citata = rispostaA.value
            if (citata != null) {
                Row(
                    Modifier.fillMaxWidth().background(SFONDO).padding(horizontal = 12.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        citata.anteprimaBreve,
                        Modifier.weight(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(CARTA)
                            .border(1.dp, FILO, RoundedCornerShape(8.dp))
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        color = TENUE,
                        fontSize = 13.sp,
                        maxLines = 1
                    )
                    Text(
                        "\u2715",
                        Modifier.clickable { rispostaA.value = null }.padding(8.dp),
                        color = TENUE
                    )
                }
            }
            if (registratore.value != null) {
                Row(
                    Modifier.fillMaxWidth().background(SFONDO).padding(horizontal = 14.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(Modifier.size(10.dp).background(ROSSO, CircleShape))
                    // Minutes and zero-padded seconds; 125 s shows as " 2:05".
                    Text(
                        String.format(" %d:%02d", secondiRegistro.value / 60, secondiRegistro.value % 60),
                        Modifier.padding(start = 6.dp),
                        color = INCHIOSTRO,
                        fontSize = 15.sp
                    )
                    Spacer(Modifier.weight(1f))
                    // Once the recording is locked, it can be discarded with "Annulla". Before
                    // that, the hint asks to slide up to lock it.
                    if (registroFermo.value) {
                        Text(
                            "Annulla",
                            Modifier.clickable { conversazioneButtaRegistrazione(registratore, registroFermo) }
                                .padding(8.dp),
                            color = ROSSO,
                            fontWeight = FontWeight.SemiBold
                        )
                    } else {
                        Text(
                            "\u2191 porta in alto per bloccare",
                            color = TENUE,
                            fontSize = 13.sp
                        )
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth().background(SFONDO).padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    Modifier.weight(1f)
                        .clip(RoundedCornerShape(26.dp))
                        .background(CARTA)
                        .border(1.dp, FILO, RoundedCornerShape(26.dp))
                        .padding(horizontal = 14.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(Modifier.weight(1f)) {
                        BasicTextField(
                            testo.value,
                            { testo.value = it },
                            Modifier.fillMaxWidth(),
                            textStyle = TextStyle(color = INCHIOSTRO, fontSize = 16.sp)
                        )
                        if (testo.value.isEmpty()) {
                            Text(
                                if (registratore.value != null) "Sto registrando\u2026" else "Messaggio",
                                color = if (registratore.value != null) ROSSO else TENUE,
                                fontSize = 16.sp
                            )
                        }
                    }
                    Box(Modifier.clickable { scegliAllegato.value = true }.padding(start = 10.dp)) {
                        IconaGraffetta(TENUE, 22.dp)
                    }
                }
                val registra = registratore.value != null
                // Send button: sends the text, or handles the voice recording when the field is empty.
                Box(
                    Modifier.padding(start = 8.dp)
                        .size(48.dp)
                        .background(if (registra) ROSSO else NOTTE, CircleShape)
                        .pointerInput(testo.value.isBlank(), registroFermo.value) {
                            awaitEachGesture {
                                awaitFirstDown()
                                // Sending happens only on a real release, not a cancelled gesture,
                                // and only for non-blank text. A blank field leaves the tap
                                // unhandled here.
                                if (waitForUpOrCancellation() != null && testo.value.isNotBlank()) {
                                    // The text is shown greyed in inVolo right away, and the field
                                    // and quoted reply are cleared before the reload runs.
                                    inVolo.value = inVolo.value + testo.value
                                    testo.value = ""
                                    rispostaA.value = null
                                    coroutineScope.launch {
                                        conversazioneRicarica(voce, righe, lettoFinoA, nomeAltro)
                                        if (righe.value.isNotEmpty()) {
                                            scorrimento.scrollToItem(righe.value.size - 1)
                                        }
                                    }
                                }
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The microphone shows only for an empty field with no locked recording;
                    // otherwise the button is a send button.
                    if (testo.value.isBlank() && !registroFermo.value) {
                        IconaMicrofono(Color.White, 24.dp)
                    } else {
                        Icon(Icons.Filled.Send, "Manda", Modifier.size(20.dp), tint = Color.White)
                    }
                }
            }
        } else {
            // The call duration is split for display; 125 s gives 2 and 5, shown as "2:05".
            val minuti = secondiChiamata.value / 60
            val secondi = secondiChiamata.value % 60
            Column(
                Modifier.fillMaxSize().background(NOTTE),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The contact photo is looked up by number. Without one, a circle with the
                    // first letter of the name is shown instead.
                    val foto = Immagini.presa("/messaggi/foto/" + voce.numero)
                    if (foto != null) {
                        Image(
                            foto.asImageBitmap(),
                            null,
                            Modifier.size(120.dp).clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Box(
                            Modifier.size(120.dp).background(CELESTE, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                nomeAltro.value.take(1).uppercase(Locale.ROOT),
                                color = Color.White,
                                fontSize = 44.sp
                            )
                        }
                    }
                    Text(
                        nomeAltro.value,
                        Modifier.padding(top = 18.dp),
                        color = Color.White,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        when (faseChiamata.value) {
                            "squilla" -> "Squilla\u2026"
                            "chiamo" -> "Chiamo\u2026"
                            "parla" -> String.format("%d:%02d", minuti, secondi)
                            else -> ""
                        },
                        Modifier.padding(top = 6.dp),
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = 16.sp
                    )
                }
                Row(
                    Modifier.padding(bottom = 48.dp),
                    horizontalArrangement = Arrangement.spacedBy(34.dp)
                ) {
                    // The speaker flag lives only inside the call screen. It starts off each time
                    // that screen appears and is not read back from the call.
                    val viva = remember { mutableStateOf(false) }
                    Box(
                        Modifier.size(64.dp)
                            .background(
                                if (viva.value) Color.White else Color.White.copy(alpha = 0.18f),
                                CircleShape
                            )
                            .clickable {
                                viva.value = !viva.value
                                // A click with no call open only flips the button, because the
                                // call is read with a null-safe call.
                                telefonata.value?.vivavoce(viva.value)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text("\ud83d\udd0a", fontSize = 24.sp)
                    }
                    Box(
                        Modifier.size(64.dp)
                            .background(Color(0xFFE53935), CircleShape)
                            .clickable {
                                // The call is captured before the state is nulled, because the
                                // background thread runs after telefonata no longer points to it.
                                val chiusa = telefonata.value
                                telefonata.value = null
                                Thread { chiusa?.chiudi("tasto") }.start()
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Filled.Call,
                            "Riaggancia",
                            Modifier.size(30.dp).rotate(135f),
                            tint = Color.White
                        )
                    }
                }
            }
        }
    }
}
