/*
 * Runs the chat as a Compose activity with two screens: a conversation list refreshed every 3 s
 * and a single conversation that reloads its rows every 2 s and separately polls the call state.
 * Conversazione creates the MutableState holders and passes them by reference into the top-level
 * conversazione* helpers, which write results back into them. Each successful send, reaction or
 * delete ends in conversazioneRicarica, which replaces the rows wholesale from the server reply
 * and mirrors the raw JSON into Ricordo. ChatNativa owns the gallery pickers and the permission
 * request, and composables set callbacks on it just before launching them. onCreate must set
 * Immagini.disco before setContent, because the composables read blobs through that disk cache.
 */
@file:JvmName("ChatNativaKt")

package it.zaltalia.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import android.media.MediaRecorder
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.filled.Call
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.launch
import org.webrtc.VideoTrack
import java.util.Locale
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.res.painterResource
import android.graphics.Bitmap
import androidx.compose.runtime.produceState
import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import org.webrtc.SurfaceViewRenderer
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import java.io.File
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.unit.IntOffset

// La chat nativa, disegnata con Compose.
class ChatNativa : ComponentActivity() {
    // Foto scelte dalla galleria: ogni immagine viene ridotta a 1600 px al massimo
    // e ricompressa in JPEG prima di passarla al chiamante.
    var suFotoScelta: ((ByteArray) -> Unit)? = null
    /**
     * The picker's result arrives on the main thread, but decoding and recompression run on a new
     * Thread so large photos do not block the UI. Each photo is scaled so its longer side is at
     * most 1600 px: 4000×3000 gives fattore 0.4 and becomes 1600×1200, while 1200×800 gives 1.33,
     * which is capped at 1, so the photo keeps its size.
     */
    private val scegliFoto = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { scelte ->
        val poi = suFotoScelta ?: return@registerForActivityResult
        // An empty list means the user closed the picker without choosing, so no thread is
        // started.
        if (scelte.isEmpty()) return@registerForActivityResult
        // One worker thread handles every picked photo in order, and each one reaches the callback
        // separately; three photos picked means three sends.
        Thread {
            for (uri in scelte) {
                try {
                    // A URI the resolver cannot open is skipped, and the loop moves on to the next
                    // one.
                    val flusso = contentResolver.openInputStream(uri) ?: continue
                    val grezzi = flusso.use { it.readBytes() }
                    // Data that BitmapFactory cannot decode (not an image) returns null and is
                    // skipped, not sent.
                    var immagine = android.graphics.BitmapFactory.decodeByteArray(grezzi, 0, grezzi.size) ?: continue
                    // minOf caps the factor at 1, so small images are never enlarged; the test on
                    // the next line then skips rescaling entirely.
                    val fattore = minOf(1f, 1600f / maxOf(immagine.width, immagine.height))
                    if (fattore < 1f) {
                        immagine = android.graphics.Bitmap.createScaledBitmap(
                            immagine, (immagine.width * fattore).toInt(), (immagine.height * fattore).toInt(), true,
                        )
                    }
                    val pronta = java.io.ByteArrayOutputStream()
                    // Quality 85 applies whether or not the image was scaled, so even a small PNG
                    // is sent as JPEG.
                    immagine.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, pronta)
                    // The callback is posted to the UI thread because it starts coroutines and
                    // writes Compose state; the surrounding catch drops only the failing photo.
                    runOnUiThread { poi(pronta.toByteArray()) }
                } catch (_: Exception) {}
            }
        }.start()
    }
    /**
     * GetMultipleContents lets the user pick several images at once; the MIME filter limits the
     * chooser to images.
     */
    fun apriGalleria() = scegliFoto.launch("image/*")

    // Toccare un video apre il lettore del telefono. FileProvider lo rende leggibile all'altra app.
    fun guardaFilmato(file: java.io.File, tipo: String) {
        // FileProvider.getUriForFile throws when the file lies outside the paths configured for
        // that authority, and startActivity throws when no app can play the type; the catch below
        // absorbs both.
        try {
            // The file is exposed as a content URI instead of a file path, because other apps
            // cannot open this app's private files directly.
            val perMe = FileProvider.getUriForFile(this, "it.opsmobile.chat.file", file)
            val vista = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(perMe, tipo)
                // Without this flag the receiving player would get the URI but no permission to
                // read it.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(vista)
        } catch (e: Exception) {
            // nessuna app per i filmati: amen
        }
    }

    // Filmati scelti dalla galleria: passati interi, col loro tipo (video/mp4 se ignoto).
    var suVideoScelto: ((ByteArray, String) -> Unit)? = null
    /**
     * Unlike photos, videos are not decoded or compressed; each one is read whole into memory and
     * passed on with its MIME type.
     */
    private val scegliVideo = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { scelte ->
        val poi = suVideoScelto ?: return@registerForActivityResult
        if (scelte.isEmpty()) return@registerForActivityResult
        Thread {
            for (uri in scelte) {
                try {
                    val flusso = contentResolver.openInputStream(uri) ?: continue
                    val dati = flusso.use { it.readBytes() }
                    // When the resolver reports no type, "video/mp4" is assumed so the upload
                    // always carries one.
                    val tipo = contentResolver.getType(uri) ?: "video/mp4"
                    runOnUiThread { poi(dati, tipo) }
                } catch (_: Exception) {}
            }
        }.start()
    }
    /**
     * Opens the system picker restricted to video, allowing several at once.
     */
    fun apriGalleriaVideo() = scegliVideo.launch("video/*")

    // --- voce: serve il permesso del microfono prima di registrare --------------
    var suPermessoMicrofono: ((Boolean) -> Unit)? = null
    /**
     * Shares the single pending callback slot and request code with chiediOcchioEVoce, so only one
     * permission request can be awaited at a time.
     */
    fun chiediMicrofono(poi: (Boolean) -> Unit) = chiediPermessi(
        arrayOf(android.Manifest.permission.RECORD_AUDIO), poi,
    )

    // Serve il microfono e la fotocamera.
    fun chiediOcchioEVoce(poi: (Boolean) -> Unit) = chiediPermessi(
        arrayOf(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA), poi,
    )

    /**
     * When every permission is already granted, poi runs synchronously before this returns.
     * Otherwise it is parked in suPermessoMicrofono and runs later from
     * onRequestPermissionsResult.
     */
    private fun chiediPermessi(quali: Array<String>, poi: (Boolean) -> Unit) {
        // any is true as soon as one listed permission is missing; then all of them are requested
        // again together.
        val manca = quali.any {
            androidx.core.app.ActivityCompat.checkSelfPermission(this, it) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED
        }
        if (!manca) { poi(true); return }
        // A second request made before the first is answered replaces this callback, and the
        // earlier caller is never called back.
        suPermessoMicrofono = poi
        androidx.core.app.ActivityCompat.requestPermissions(this, quali, PERMESSO_VOCALE)
    }
    /**
     * Answers a request made by chiediPermessi; results carrying any other request code pass
     * through to the superclass only.
     */
    override fun onRequestPermissionsResult(codice: Int, permessi: Array<out String>, esiti: IntArray) {
        super.onRequestPermissionsResult(codice, permessi, esiti)
        if (codice != PERMESSO_VOCALE) return
        val poi = suPermessoMicrofono ?: return
        // The slot is cleared before poi runs, so poi can start a new request without its own
        // callback being wiped afterwards.
        suPermessoMicrofono = null
        // An empty result (the request was interrupted) counts as refused, and every requested
        // permission must be granted: microphone refused with camera granted gives false.
        poi(esiti.isNotEmpty() && esiti.all { it == android.content.pm.PackageManager.PERMISSION_GRANTED })
    }
    /**
     * Request code that ties the permission dialog's result back to chiediPermessi.
     */
    companion object { private const val PERMESSO_VOCALE = 81 }

    /**
     * The order matters: the secure flag and the blob folder are set up before any composable can
     * draw chat content or load a blob.
     */
    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        // niente schermate né anteprime della chat
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
        )
        // la cassa dei blob scaricati, nella cache dell'app
        val cassa = java.io.File(cacheDir, "chat")
        // mkdirs does nothing when the folder already exists, so every later onCreate reuses the
        // blobs saved earlier.
        cassa.mkdirs()
        // Immagini.byteDi and suonaVocale build file paths from this folder, so it has to be set
        // before setContent.
        Immagini.disco = cassa
        // Schermate gets the activity itself so the composables can reach the pickers, the
        // permission request and startActivity.
        setContent { Schermate(this) }
    }
}

// ─── l'elenco: silenzioso aggiorna da sé ───────────────────────────────────

@Composable
fun Elenco(apri: (Voce) -> Unit) {
    // Starts from the cached list in Ricordo, so conversations show immediately instead of an
    // empty list until the first reply.
    var voci by remember { mutableStateOf(Ricordo.voci.map { Voce(it) }) }
    var guaio by remember { mutableStateOf("") }

    // silenzioso: tira da solo, poi ogni pochi secondi, senza schermata intera
    LaunchedEffect(Unit) {
        while (true) {
            // The request runs on the IO dispatcher, while the state writes below happen back on
            // the composition's main dispatcher.
            val r = withContext(Dispatchers.IO) { elencoRisposta() }
            // On a 200 reply the error line is cleared and the list is replaced as a whole, with
            // no merging of old and new items.
            if (r != null && r.codice == 200) {
                guaio = ""
                // A reply without a "voci" array yields an empty list, which then replaces both
                // the cache and the screen.
                val lista = r.corpo.optJSONArray("voci")?.let { a ->
                    (0 until a.length()).map { a.getJSONObject(it) }
                } ?: emptyList<JSONObject>()
                Ricordo.voci = lista
                voci = lista.map { Voce(it) }
            } else {
                // On failure the previous list stays on screen; with no reply at all, the fixed
                // network message is shown.
                guaio = r?.corpo?.optString("errore") ?: "La rete non risponde."
            }
            // The pause comes after each attempt, so a slow network stretches the cycle instead of
            // overlapping requests.
            delay(3000)
        }
    }

    // Text of the box for writing to a number that has no conversation in the list yet.
    var aperto by remember { mutableStateOf("") } // per qualcuno non in agenda: il cellulare, e si apre la chat
    Column(Modifier.fillMaxSize().background(SFONDO)) {
        Row(Modifier.fillMaxWidth().background(NOTTE).padding(horizontal = 18.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            ScrittaZaltalia()
        }
        // scrivere direttamente a un cellulare: basta la sua stampa e si entra nella chat
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.weight(1f).clip(RoundedCornerShape(999.dp)).background(CARTA).padding(start = 18.dp, top = 5.dp, end = 5.dp, bottom = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    BasicTextField(aperto, { aperto = it }, modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(color = INCHIOSTRO, fontSize = 16.sp))
                    if (aperto.isEmpty()) Text("Scrivi al cellulare: +39 333…", color = TENUE, fontSize = 16.sp, maxLines = 1)
                }
                Box(Modifier.size(40.dp).background(INCHIOSTRO, CircleShape).clickable {
                    // Only digits and '+' are kept: "+39 333-12 34" becomes "+393331234", and the
                    // conversation opens for "393331234". Input with neither digits nor '+' does
                    // nothing, and the field keeps its text.
                    val c = aperto.filter { it.isDigit() || it == '+' }
                    if (c.isNotEmpty()) { aperto = ""; apri(Voce(c.removePrefix("+"))) }
                }, contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.Send, "Apri", Modifier.size(18.dp), tint = Color.White)
                }
            }
        }
        if (guaio.isNotEmpty()) Text(guaio, Modifier.padding(horizontal = 16.dp), color = TENUE)
        LazyColumn(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(14.dp)).background(CARTA).border(1.dp, FILO, RoundedCornerShape(14.dp))
        ) {
            // Keys by number so rows keep their identity across the 3 s refreshes; LazyColumn
            // rejects duplicate keys, so each number must appear only once in the list.
            items(voci, key = { it.numero }) { v ->
                Row(Modifier.fillMaxWidth().clickable { apri(v) }.padding(horizontal = 14.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(44.dp).clip(CircleShape).background(TENUE), contentAlignment = Alignment.Center) {
                        // Without a logo the avatar shows the first character of the name, or
                        // nothing if the name is empty.
                        if (v.logo.isEmpty()) Text(v.nome.take(1), color = Color.White, fontWeight = FontWeight.Medium)
                        else AsyncImage(model = v.logo, contentDescription = null, modifier = Modifier.size(44.dp), contentScale = ContentScale.Crop)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        // A failed outgoing message shows as "<spedito> — non consegnato" only
                        // when its text is non-blank and differs from the preview; otherwise the
                        // preview is shown, still in the warning colour whenever spedito is
                        // non-null.
                        Text(
                            (v.spedito?.takeIf { it != v.anteprima && it.isNotBlank() }?.let { "$it — non consegnato" } ?: v.anteprima), maxLines = 1,
                            color = when {
                                v.spedito != null -> Color(0xFFAA4B2F)
                                else -> TENUE
                            }
                        )
                        Text(v.nome, color = INCHIOSTRO, fontWeight = FontWeight.Medium)
                    }
                }
            }
        }
    }
}

/**
 * Light highlight used on own bubbles: the countdown under five minutes, the read ticks and own
 * reactions.
 */
internal val ORO_TENUE = Color(0xFFBFD4FF)

@Composable
internal fun Bolla(mia: Boolean, riga: Riga?, lettoFinoA: Double, adesso: Double, dentro: @Composable () -> Unit) {
    // The top corner on the sender's side is square (top right for own messages, top left for the
    // other's), which gives the bubble its tail.
    val forma = if (mia) RoundedCornerShape(topStart = 12.dp, topEnd = 0.dp, bottomStart = 12.dp, bottomEnd = 12.dp) else RoundedCornerShape(topStart = 0.dp, topEnd = 12.dp, bottomStart = 12.dp, bottomEnd = 12.dp)
    // Own bubbles are filled and have no border; the other's are white with a thin border, because
    // white would not stand out on the light background.
    val mod = Modifier.widthIn(max = 300.dp).clip(forma).background(if (mia) CELESTE else CARTA)
        .let { if (mia) it else it.border(1.dp, FILO, forma) }.padding(horizontal = 10.dp, vertical = 6.dp)
    Column(modifier = mod, horizontalAlignment = Alignment.End) {
        dentro()
        // Rows without a valid time (istante 0 or less) get no footer at all: no countdown, no
        // time, no ticks.
        if (riga != null && riga.istante > 0.0) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Minuti rimasti prima della scadenza; sotto i 5 il testo è in evidenza.
                if (riga.muore > 0.0 && adesso > 0.0) {
                    // Seconds left are turned into whole minutes and 1 is added, so partial
                    // minutes count up: 90 s left gives 1+1 = 2, 30 s gives 0+1 = 1, exactly 60 s
                    // gives 2.
                    val minuti = ((riga.muore - adesso) / 60).toInt() + 1
                    // Only values from 1 to 99 are shown, so messages that expire far in the
                    // future show no countdown.
                    if (minuti in 1..99) {
                        val sottoCinque = minuti <= 5
                        Text(
                            text = "$minuti min  ",
                            fontSize = 11.sp,
                            color = if (sottoCinque) (if (mia) ORO_TENUE else ROSSO)
                            else (if (mia) Color.White.copy(alpha = 0.72f) else TENUE),
                            fontWeight = if (sottoCinque) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
                // The clock time is always shown on rows with a valid istante, after the countdown
                // and before the ticks.
                Text(soloOra(riga.istante), fontSize = 11.sp, color = if (mia) Color.White.copy(alpha = 0.82f) else TENUE)
                if (mia) {
                    // A message counts as read when its time is at or before the other side's read
                    // mark; with lettoFinoA still 0.0, nothing shows as read.
                    val letto = riga.istante <= lettoFinoA
                    // Negative letter spacing pulls the two check marks together into one double
                    // tick.
                    Text(if (letto) " \u2713\u2713" else " \u2713", fontSize = 11.sp,
                        color = if (letto) ORO_TENUE else Color.White.copy(alpha = 0.82f), letterSpacing = (-2).sp)
                }
            }
        }
    }
}

@Composable
private fun IconaMicrofono(tintaIcona: Color, misura: Dp) {
    // Draws the microphone on a 24-unit grid scaled to the requested size: at 24 px wide, u is 1
    // px and the capsule is 6×11 px.
    Canvas(Modifier.size(misura)) {
        val u = size.width / 24f
        // The stroke width also scales with u, so the outline keeps its proportions at 22 dp and
        // 24 dp alike.
        val s = Stroke(width = u * 1.8f, cap = StrokeCap.Round)
        // capsula
        drawRoundRect(tintaIcona, topLeft = Offset(9f * u, 2.5f * u), size = Size(6f * u, 11f * u), cornerRadius = CornerRadius(3f * u))
        // archetto
        drawArc(tintaIcona, startAngle = 0f, sweepAngle = 180f, useCenter = false,
            topLeft = Offset(6f * u, 6f * u), size = Size(12f * u, 12f * u), style = s)
        // stelo
        drawLine(tintaIcona, start = Offset(12f * u, 18f * u), end = Offset(12f * u, 21f * u),
            strokeWidth = u * 1.8f, cap = StrokeCap.Round)
    }
}

@Composable
private fun IconaFotocamera(tintaIcona: Color, misura: Dp) {
    // Same 24-unit grid as the other icons: a rounded body with a smaller hump on top.
    Canvas(Modifier.size(misura)) {
        val u = size.width / 24f
        // corpo
        drawRoundRect(tintaIcona, topLeft = Offset(2.5f * u, 7f * u), size = Size(19f * u, 13f * u), cornerRadius = CornerRadius(2.5f * u))
        // gobba piccola
        drawRoundRect(tintaIcona, topLeft = Offset(8.5f * u, 4.5f * u), size = Size(7f * u, 4f * u), cornerRadius = CornerRadius(1.5f * u))
        // obiettivo (bucato con il colore di fondo)
        drawCircle(CARTA, radius = 3.6f * u, center = Offset(12f * u, 13.5f * u))
        // The lens is a ring: a CARTA-coloured disc cuts a hole in the body, then a smaller tinted
        // disc fills its centre. The hole only matches the background when the icon sits on a
        // CARTA surface.
        drawCircle(tintaIcona, radius = 2.2f * u, center = Offset(12f * u, 13.5f * u))
    }
}

@Composable
private fun IconaGraffetta(tintaIcona: Color, misura: Dp) {
    Canvas(Modifier.size(misura)) {
        val u = size.width / 24f
        // The paperclip is one continuous open path with three half-circle bends, drawn as a
        // stroke only.
        val clip = Path().apply {
            moveTo(16.5f * u, 6.5f * u)
            lineTo(16.5f * u, 15f * u)
            // forceMoveTo = false joins each arc to the previous line, so the outline stays one
            // unbroken stroke.
            arcTo(rect = Rect(8f * u, 10.5f * u, 16.5f * u, 19.5f * u), startAngleDegrees = 0f, sweepAngleDegrees = 180f, forceMoveTo = false)
            lineTo(8f * u, 5.5f * u)
            arcTo(rect = Rect(8f * u, 2.5f * u, 14f * u, 8.5f * u), startAngleDegrees = 180f, sweepAngleDegrees = 180f, forceMoveTo = false)
            lineTo(14f * u, 13.5f * u)
            arcTo(rect = Rect(11f * u, 12f * u, 14f * u, 15f * u), startAngleDegrees = 0f, sweepAngleDegrees = 180f, forceMoveTo = false)
            lineTo(11f * u, 7f * u)
        }
        // A round cap softens the two open ends of the wire.
        drawPath(clip, color = tintaIcona, style = Stroke(width = u * 1.7f, cap = StrokeCap.Round))
    }
}

internal val INCHIOSTRO: Color = Color(0xFF3C3C3B)

private val CELESTE: Color = Color(0xFF0057FC)

internal val SFONDO: Color = Color(0xFFF2F3F5)

internal val CARTA: Color = Color(0xFFFFFFFF)

internal val TENUE: Color = Color(0xFF6B6B6A)

private val ROSSO: Color = Color(0xFFD03B2F)

internal val FILO: Color = Color(0xFFE3E4E6)

private val NOTTE: Color = Color(0xFF3C3C3B)

/**
 * Reactions offered in the long-press menu, one per column; tapping one sends it at once.
 */
private val SEGNI =
    listOf("👍", "❤️", "😂", "😮", "😢", "🙏", "🤦")

@Composable
internal fun Conversazione(
    nativa: ChatNativa,
    voce: Voce,
    chiudi: () -> Unit
) {
    // Starts from the raw rows cached in Ricordo for this number, so the last known messages
    // appear before the first reload.
    val righe =
        remember {
            mutableStateOf<List<Riga>>((Ricordo.righe[voce.numero]?.map({ m ->
                Riga(m)
            }) ?: emptyList()))
        }

    // Current time in seconds, as a Double; it is refreshed every 2 s by the reload loop and
    // drives the expiry countdown in Bolla.
    val adesso =
        remember { mutableStateOf(System.currentTimeMillis() / 1000.0) }

    // The other side's read mark; it stays 0.0 until the first successful reload, so until then no
    // own message shows as read.
    val lettoFinoA =
        remember { mutableStateOf(0.0) }

    val nomeAltro =
        remember {
            mutableStateOf(voce.nome)
        }

    // Own sender key; it stays empty until conversazioneIo answers, and while empty no row counts
    // as mine and "Elimina per tutti" is hidden.
    val miaChiave =
        remember {
            mutableStateOf("")
        }

    // Draft text of the input field; it is emptied by conversazioneManda as soon as a send starts.
    val testo = remember { mutableStateOf("") }

    val guaio =
        remember { mutableStateOf("") }

    // Texts already sent but not yet confirmed, shown after the real rows and removed once their
    // request ends.
    val inVolo =
        remember {
            mutableStateOf<List<String>>(emptyList<String>())
        }

    // Non-null exactly while a voice note is being recorded; it drives the timer effect, the
    // recording bar and the red send button.
    val registratore =
        remember { mutableStateOf<MediaRecorder?>(null) }

    // True when the recording is locked, so the button no longer needs holding and the bar offers
    // "Annulla".
    val registroFermo =
        remember { mutableStateOf(false) }

    // Whole seconds recorded so far, updated every 250 ms while recording and reset to 0 when it
    // stops.
    val secondiRegistro =
        remember { mutableStateOf(0) }

    // Wall-clock start of the recording in milliseconds; both the timer and the sent duration are
    // measured from it.
    val registroDa =
        remember { mutableStateOf(0L) }

    // Row being answered; its id is sent as "risposta_a" with the next text message, and it is
    // then cleared.
    val rispostaA =
        remember { mutableStateOf<Riga?>(null) }

    val scegliAllegato =
        remember { mutableStateOf(false) }

    // Row whose long-press menu is open; null means the menu is closed.
    val menuSu =
        remember { mutableStateOf<Riga?>(null) }

    // The call in progress; while it is non-null the screen shows a call view instead of the chat.
    val telefonata =
        remember {
            mutableStateOf<ChiamataNativa?>(null)
        }

    val tracciaSua =
        remember {
            mutableStateOf<VideoTrack?>(null)
        }

    // Call phase compared as strings: "chiamo", "squilla" and "parla" are the values the code
    // reacts to.
    val faseChiamata =
        remember {
            mutableStateOf("")
        }

    // Id of an incoming ringing call; non-empty shows the answer banner, as long as there is no
    // local call.
    val entranteId =
        remember {
            mutableStateOf("")
        }

    @Suppress("UNUSED_VARIABLE")
    val nota =
        remember {
            mutableStateOf("")
        }

    // A call prepared ahead of time; the polling loop abandons it once the server no longer
    // reports ringing and no call is active.
    val inPreparazione =
        remember {
            mutableStateOf<ChiamataNativa?>(null)
        }

    val secondiChiamata =
        remember { mutableStateOf(0) }

    // Makes sure the other side's answer to my call is applied only once, even though the polling
    // keeps seeing "risposta".
    val rispostaMessa =
        remember {
            mutableStateOf(false)
        }

    val coroutineScope =
        rememberCoroutineScope()

    // Scroll state of the messages list, shared with conversazioneManda so it can scroll to a new
    // pending bubble.
    val scorrimento =
        rememberLazyListState()

    // Loads the own chat key, then refreshes the messages every two seconds
    // and scrolls to the bottom when new ones arrive.
    LaunchedEffect(Unit) {
        // The own key is fetched once, before the loop starts; if the request fails, it stays
        // empty for the rest of the conversation.
        val io = withContext(Dispatchers.IO) { conversazioneIo() }
        miaChiave.value = io?.corpo?.optString("chat") ?: ""
        while (true) {
            // The count before the reload is saved so the list scrolls only when rows were added;
            // a delete shrinks the list and leaves the scroll alone.
            val prima = righe.value.size
            conversazioneRicarica(voce, righe, lettoFinoA, nomeAltro)
            // The clock is refreshed after the reload, so countdowns are computed against the time
            // the rows arrived.
            adesso.value = System.currentTimeMillis() / 1000.0
            if (righe.value.size > prima && righe.value.isNotEmpty()) {
                scorrimento.scrollToItem(righe.value.size - 1)
            }
            delay(2000L)
        }
    }
    // Polls the call state: incoming calls, the other side's answer and hang-ups.
    LaunchedEffect(Unit) {
        // attiva is computed from the local state before the request, so the branches below decide
        // on the state as it was when the poll began.
        var attiva: Boolean
        while (true) {
            attiva = telefonata.value != null &&
                (faseChiamata.value == "squilla" || faseChiamata.value == "parla" || faseChiamata.value == "chiamo")
            val r = withContext(Dispatchers.IO) { conversazioneLeggiChiamata(voce) }
            if (r != null && r.codice == 200) {
                val stato = r.corpo.optString("stato")
                val daMe = r.corpo.optBoolean("da_me")
                // The other side is ringing me: only the banner's id is stored, and answering goes
                // through conversazioneRispondi.
                if (stato == "squilla" && !daMe) {
                    entranteId.value = r.corpo.optString("id")
                } else if (stato == "risposta" && daMe && telefonata.value != null && !rispostaMessa.value) {
                    rispostaMessa.value = true
                    val risposta = r.corpo.optString("risposta")
                    withContext(Dispatchers.IO) { conversazioneRispostaArrivata(risposta, telefonata) }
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
            // Polls fastest while my call is ringing (400 ms), slowest when idle with no banner
            // (2000 ms), and at 700 ms otherwise, for example while the incoming banner shows.
            delay(
                if (telefonata.value != null && faseChiamata.value == "squilla") 400L
                else if (!attiva && entranteId.value.isEmpty()) 2000L
                else 700L
            )
        }
    }
    // Keyed on the phase, so the effect restarts on every change; only the switch to "parla"
    // resets the counter to 0 and starts counting.
    LaunchedEffect(faseChiamata.value) {
        if (faseChiamata.value != "parla") return@LaunchedEffect
        secondiChiamata.value = 0
        // The while test also ends the loop when the phase moves on, though the key change already
        // cancels this run.
        while (faseChiamata.value == "parla") {
            delay(1000L)
            secondiChiamata.value = secondiChiamata.value + 1
        }
    }
    // Keyed on the recorder: a new recording starts the ticker, and setting it to null lets the
    // loop end and reset the count. Started at 10:00:00.000 and checked at 10:01:05.400, it shows
    // 65, displayed as "1:05".
    LaunchedEffect(registratore.value) {
        while (registratore.value != null) {
            secondiRegistro.value = ((System.currentTimeMillis() - registroDa.value) / 1000).toInt()
            delay(250L)
        }
        secondiRegistro.value = 0
    }
    // The state holders never change identity, so the row renderer is built once per conversation;
    // it reads their .value at composition time, so it never shows stale data.
    val disegnaRiga = remember(righe, miaChiave, menuSu, rispostaA, lettoFinoA, adesso, voce, coroutineScope, nativa, nomeAltro) {
        ChatNativaConversazioneRiga(righe, miaChiave, menuSu, rispostaA, lettoFinoA, adesso, voce, coroutineScope, nativa, nomeAltro)
    }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().background(NOTTE).padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The back arrow hands control to chiudi, which in Schermate clears the open
            // conversation and disposes this screen and its loops.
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
            // Calls are not started here: conversazioneChiama opens MainActivity with a path that
            // asks for a video call.
            Box(Modifier.clickable { conversazioneChiama(voce, nativa, true) }.padding(8.dp)) {
                IconaVideocamera(Color.White, 24.dp)
            }
            Box(Modifier.clickable { conversazioneChiama(voce, nativa) }.padding(8.dp)) {
                Icon(Icons.Filled.Call, "Chiama", Modifier.size(22.dp), tint = Color.White)
            }
        }
        // The incoming banner is hidden while a local call exists, even if entranteId is still
        // set.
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
                // Answering clears the banner and hands over to MainActivity on this
                // conversation's page.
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
        // The call is read into a local once, so the whole video layout below works with the same
        // object even if the state changes during composition.
        val tel = telefonata.value
        if (tel != null && tel.conVideo) {
            // Speaker mode is switched on once for each new call object, since the key is the call
            // itself.
            LaunchedEffect(tel) { tel.vivavoce(true) }
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                val sua = tracciaSua.value
                if (sua != null) {
                    // The other side's video fills the screen once its track has arrived; until
                    // then the name and the call phase are shown.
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
                // The own preview is mirrored and drawn above the remote surface, since both are
                // separate SurfaceViews stacked in one Box.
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
                                // The state is cleared first so the chat returns at once; closing
                                // the call runs on a background thread.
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
            // With no call, the chat itself is shown; an active call without video falls through
            // to the audio call view further down.
            LazyColumn(
                Modifier.weight(1f).padding(horizontal = 10.dp),
                state = scorrimento,
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Rows are listed by index; each draws its bubble, day header, menu and reactions.
                items(righe.value.size) { indice -> disegnaRiga(this, indice) }
                // Pending texts are listed after the real rows, which is why conversazioneManda
                // scrolls to rows + pending − 1.
                items(inVolo.value) { inAttesa ->
                    Text(inAttesa, color = TENUE)
                }
            }
            // Errors and progress messages share this one red line above the input.
            if (guaio.value.isNotEmpty()) {
                Text(
                    guaio.value,
                    Modifier.padding(horizontal = 14.dp),
                    color = ROSSO,
                    fontSize = 13.sp
                )
            }
            // Opened by a long press on a row; every action in it closes it.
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
                                    // The reaction is sent for the row captured when the menu was
                                    // drawn, even if the rows reload while the menu is open.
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
                                // Picking "Rispondi" only sets the row being answered; the quote
                                // is sent with the next text message.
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
                        // Delete for everyone is offered only for own messages, which also
                        // requires the own key to be known.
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
            // Picker bar opened by the paperclip; each choice closes it before launching the
            // system picker.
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
                            // lands on this conversation. Each picked photo is sent, then reloads.
                            nativa.suFotoScelta = { jpeg ->
                                conversazioneMandaFoto(coroutineScope, guaio, voce, righe, lettoFinoA, nomeAltro, jpeg)
                            }
                            nativa.apriGalleria()
                        },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The camera icon here punches its lens with CARTA, which matches this
                        // bar's white background.
                        IconaFotocamera(INCHIOSTRO, 22.dp)
                        Text("  Fotografie", color = INCHIOSTRO, fontWeight = FontWeight.SemiBold)
                    }
                    Row(
                        Modifier.clickable {
                            scegliAllegato.value = false
                            // Same pattern as for photos: each picked video is sent with its type.
                            nativa.suVideoScelto = { dati, tipo ->
                                conversazioneMandaVideo(coroutineScope, guaio, voce, righe, lettoFinoA, nomeAltro, dati, tipo)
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
            // Preview of the row being answered, shown above the input until sent or dismissed
            // with ✕.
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
            // Recording bar: seconds are shown as m:ss, so 125 becomes "2:05".
            if (registratore.value != null) {
                Row(
                    Modifier.fillMaxWidth().background(SFONDO).padding(horizontal = 14.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(Modifier.size(10.dp).background(ROSSO, CircleShape))
                    Text(
                        String.format(" %d:%02d", secondiRegistro.value / 60, secondiRegistro.value % 60),
                        Modifier.padding(start = 6.dp),
                        color = INCHIOSTRO,
                        fontSize = 15.sp
                    )
                    Spacer(Modifier.weight(1f))
                    // Only a locked recording offers "Annulla"; an unlocked one ends when the
                    // button is released, as handled in conversazioneGesto.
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
            // Input row: a rounded text field with the paperclip, followed by the round send or
            // record button.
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
                        // The hint switches to a red "Sto registrando…" while recording, but only
                        // while the field is empty.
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
                // Read once per composition to colour the button red for as long as a recording is
                // in progress.
                val registra = registratore.value != null
                // Send button: sends the text, or handles the voice recording when the field is empty.
                Box(
                    Modifier.padding(start = 8.dp)
                        .size(48.dp)
                        .background(if (registra) ROSSO else NOTTE, CircleShape)
                        .pointerInput(testo.value.isBlank(), registroFermo.value) {
                            // The pointerInput keys restart this gesture handler when the field
                            // turns blank or non-blank or the lock changes, so each new press is
                            // handled in the current mode.
                            awaitEachGesture {
                                // Manda il testo al rilascio; col campo vuoto registra il vocale.
                                conversazioneGesto(
                                    testo, coroutineScope, guaio, inVolo, rispostaA, scorrimento, righe, voce,
                                    lettoFinoA, nomeAltro, registroFermo, registratore, registroDa, nativa
                                )
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The microphone shows only with a blank field and no locked recording;
                    // otherwise the send arrow means a release sends.
                    if (testo.value.isBlank() && !registroFermo.value) {
                        IconaMicrofono(Color.White, 24.dp)
                    } else {
                        Icon(Icons.Filled.Send, "Manda", Modifier.size(20.dp), tint = Color.White)
                    }
                }
            }
        } else {
            // Audio call view: duration and phase on top, speaker and hang-up buttons below.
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
                    // The photo is taken only from the in-memory cache, with no load here; if
                    // Tondo has not cached it yet, the initial is shown instead.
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
                            // First character of the other person's name, uppercased with the root
                            // locale so the result does not depend on the device language.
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
                    // Remembered inside this branch, so it starts off again each time the audio
                    // call view appears.
                    val viva = remember { mutableStateOf(false) }
                    Box(
                        Modifier.size(64.dp)
                            .background(
                                if (viva.value) Color.White else Color.White.copy(alpha = 0.18f),
                                CircleShape
                            )
                            .clickable {
                                // The local toggle and the call's speaker mode are flipped
                                // together; with no call the tap only changes the button.
                                viva.value = !viva.value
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
                                // The call is taken before clearing the state, so the thread still
                                // has it to close.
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

// Tavolozza del sito Ops!
private val ORO = Color(0xFF0057FC)

// Tinte per le iniziali sugli avatar delle nuove conversazioni.
private val TINTE = listOf(
    Color(0xFF1F3A5F), Color(0xFF3C5A3A), Color(0xFF6B3F2A), Color(0xFF4A3A6B),
    Color(0xFF1F5459), Color(0xFF6B2F45), Color(0xFF4A4A2A), Color(0xFF2A4A6B),
)

// Parole "di riempimento" da saltare quando si compongono le iniziali di un gruppo.
private val PAROLE_MUTE = setOf(
    "srl", "spa", "snc", "sas", "srls", "sc", "ss", "di", "e", "&", "società", "societa",
)

// L'impronta visiva di una nuova conversazione: stessa chiave → stessa tinta, sempre.
private fun tinta(chiave: String): Color {
    // Same key, same tint: the character codes are summed and taken modulo the 8 tints. "ab" gives
    // 97+98 = 195, 195 mod 8 = 3, so the fourth tint; an empty key is read as "?" (63), giving the
    // last tint.
    val indice = (chiave.ifEmpty { "?" }.sumOf { it.code }) % TINTE.size
    return TINTE[indice]
}

// Le iniziali di un nome: le prime lettere delle prime due parole significative.
private fun iniziali(nome: String): String {
    // Splits on spaces, dashes and dots, keeps only letters and digits in each word, then drops
    // filler words without regard to case. "Rossi & Figli srl" keeps "Rossi" and "Figli" and
    // yields "RF"; nothing left gives "?".
    val parole = nome.split(" ", "—", "-", ".").map { p ->
        p.filter { it.isLetterOrDigit() }
    }.filter { it.isNotEmpty() && it.lowercase() !in PAROLE_MUTE }
    return parole.take(2).map { it.first().uppercaseChar() }.joinToString("").ifEmpty { "?" }
}

// Etichetta del momento: "Oggi 08:48", "Ieri 08:48" oppure la data "31/07/26".
private fun etichettaTempo(istante: Double): String {
    // istante is in seconds since the epoch; zero or less means no time, and the caller then draws
    // no day heading.
    if (istante <= 0) return ""
    // The calendar uses the device's default time zone, so the same message can fall on different
    // days on phones set to different zones.
    val t = java.util.Calendar.getInstance().apply { timeInMillis = (istante * 1000).toLong() }
    val ore = "%02d:%02d".format(t.get(java.util.Calendar.HOUR_OF_DAY), t.get(java.util.Calendar.MINUTE))
    val oggi = java.util.Calendar.getInstance()
    // "Yesterday" is computed by stepping back one day from now, which also works across year
    // boundaries, for example 1 January back to 31 December.
    val ieri = java.util.Calendar.getInstance().apply { add(java.util.Calendar.DAY_OF_YEAR, -1) }
    // The date form has no space, while the "Oggi"/"Ieri" forms do; the day heading relies on this
    // when it cuts at the first space.
    return when {
        stessoGiorno(t, oggi) -> "Oggi $ore"
        stessoGiorno(t, ieri) -> "Ieri $ore"
        else -> "%02d/%02d/%02d".format(
            t.get(java.util.Calendar.DAY_OF_MONTH),
            t.get(java.util.Calendar.MONTH) + 1,
            t.get(java.util.Calendar.YEAR) % 100,
        )
    }
}

/**
 * Two moments share a day when both year and day of the year match; comparing the day of the year
 * alone would mix up years.
 */
private fun stessoGiorno(a: java.util.Calendar, b: java.util.Calendar): Boolean =
    a.get(java.util.Calendar.YEAR) == b.get(java.util.Calendar.YEAR) &&
        a.get(java.util.Calendar.DAY_OF_YEAR) == b.get(java.util.Calendar.DAY_OF_YEAR)

// Solo l'ora, per l'interno di una chat.
private fun soloOra(istante: Double): String {
    // Same time-zone rule as etichettaTempo, but only hours and minutes, for the footer inside a
    // bubble.
    if (istante <= 0) return ""
    val t = java.util.Calendar.getInstance().apply { timeInMillis = (istante * 1000).toLong() }
    return "%02d:%02d".format(t.get(java.util.Calendar.HOUR_OF_DAY), t.get(java.util.Calendar.MINUTE))
}

// Il marchio "Ops!" del sito, come immagine.
@Composable
private fun ScrittaZaltalia() {
    // The height is capped at 26 dp and the width follows the image's proportions.
    Image(
        painter = painterResource(R.drawable.marchio_ops),
        contentDescription = "Ops!",
        modifier = Modifier.heightIn(max = 26.dp),
    )
}

/**
 * Navigation is a single state: null shows the list, and a Voce shows that conversation; there is
 * no back stack.
 */
@Composable
private fun Schermate(nativa: ChatNativa) {
    // Aperta sola alla volta: il thread la riempie, a null si torna all'elenco.
    var aperto: Voce? by remember { mutableStateOf<Voce?>(null) }

    MaterialTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = SFONDO) {
        Column(modifier = Modifier.fillMaxSize()) {

            // Intestazione: bianca, il logo Ops! come sul sito.
            Row(
                modifier = Modifier.fillMaxWidth().background(CARTA)
                    .padding(start = 14.dp, end = 16.dp, top = 12.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Inside a conversation the header shows a back link, which does the same as the
                // arrow in Conversazione's own bar.
                if (aperto != null) {
                    Text(
                        "‹ Chat", fontSize = 15.sp, color = CELESTE, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable { aperto = null },
                    )
                } else {
                    ScrittaZaltalia()
                }
            }
            HorizontalDivider(thickness = 1.dp, color = FILO)

            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Switching aperto swaps Elenco for Conversazione; the one that leaves the
                // composition is disposed and its polling loops are cancelled.
                aperto.let { sel ->
                    if (sel != null) Conversazione(nativa, sel) { aperto = null }
                    else Elenco { aperto = it }
                }
            }
        }
        }
    }
}

// La foto del contatto, nel cassetto sotto la chiave che Tondo rilegge.
private fun caricaFoto(voce: Voce) = Immagini.carica("/messaggi/foto/" + voce.numero)

/** Tondo con foto quando c'è, altrimenti iniziali su sfondo pieno. */
@Composable
fun Tondo(voce: Voce) {
    // Starts from the cached photo; loads it off the main thread only if missing and the contact has one.
    val foto by produceState<Bitmap?>(Immagini.presa("/messaggi/foto/" + voce.numero), voce.numero) {
        // produceState starts from the cached photo, keyed on the number, and downloads only when
        // nothing is cached and the contact is marked as having a photo.
        if (value == null && voce.conFoto) {
            value = withContext(Dispatchers.IO) { caricaFoto(voce) }
        }
    }
    val f = foto
    // Once a photo is loaded it replaces the initials, and return stops the fallback below from
    // being drawn.
    if (f != null) {
        Image(
            f.asImageBitmap(), null,
            modifier = Modifier.size(43.dp).clip(CircleShape), contentScale = ContentScale.Crop
        )
        return
    }
    // The fallback tint is keyed on chiave, or on the name when chiave is empty, so a contact
    // keeps the same colour on every screen.
    Box(
        modifier = Modifier.size(43.dp).background(tinta(voce.chiave.ifEmpty { voce.nome }), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Text(iniziali(voce.nome), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}


/**
 * Day heading centred between messages; the label is uppercased, so "Oggi" shows as "OGGI".
 */
@Composable
private fun Giorno(etichetta: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            etichetta.uppercase(),
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(CARTA)
                .padding(horizontal = 12.dp, vertical = 4.dp),
            color = TENUE, fontSize = 12.sp, fontWeight = FontWeight.Medium
        )
    }
}

// Shows the cached image at once, loading it in the background when missing.
@Composable
internal fun Fotografia(numero: String, file: String) {
    val chiave = "/messaggi/$numero/immagine/$file"
    // Keyed on chiave, so a row that now shows another file reloads; a cached bitmap appears in
    // the first frame.
    val bmp by produceState(Immagini.presa(chiave), chiave) {
        if (value == null) value = withContext(Dispatchers.IO) { Immagini.carica(chiave) }
    }
    val img = bmp
    // While the image is missing, or if loading fails, a 180 dp placeholder with "…" keeps its
    // place in the bubble.
    if (img != null) {
        Image(
            bitmap = img.asImageBitmap(),
            contentDescription = "Fotografia",
            modifier = Modifier
                .widthIn(max = 260.dp)
                .heightIn(max = 340.dp)
                .clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.Fit
        )
    } else {
        Box(
            Modifier.size(180.dp).background(CARTA, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center
        ) { Text("…", color = TENUE) }
    }
}

// Sets the playback speed, ignoring players that reject it.
private fun MediaPlayer.aVelocita(v: Float) {
    // Each call builds on the player's current parameters and changes only the speed; players that
    // reject the change keep their previous speed.
    try { playbackParams = playbackParams.setSpeed(v) } catch (_: Exception) {}
}


// Scarica il vocale (resta su disco) e lo suona alla velocità scelta.
private suspend fun suonaVocale(
    numero: String, riga: Riga, guasto: MutableState<String>, inCorso: MutableState<Boolean>,
    lettore: MutableState<MediaPlayer?>, velocita: MutableState<Float>,
) {
    // The bytes are downloaded only to make sure the disk copy exists; playback then reads the
    // file Immagini wrote, named "chat-" plus the file name.
    val dati = withContext(Dispatchers.IO) { Immagini.byteDi("/messaggi/$numero/voce/${riga.voceFile}") }
    // With nothing downloaded, playback is skipped and the chip becomes tappable again with an
    // error.
    if (dati == null) {
        inCorso.value = false; guasto.value = "Vocale non scaricato."; return
    }
    try {
        val mp = MediaPlayer()
        mp.setDataSource(File(Immagini.disco, "chat-${riga.voceFile}").path)
        // At the end of playback the player frees itself and clears both states, which re-enables
        // the chip.
        mp.setOnCompletionListener {
            it.release(); lettore.value = null; inCorso.value = false
        }
        mp.prepare()
        // The chosen speed is applied after prepare and before start, so the note plays at that
        // speed from its first second.
        mp.aVelocita(velocita.value)
        mp.start()
        // The player is published only after start, so the speed chip can change the speed of
        // audio that is already playing.
        lettore.value = mp
    } catch (_: Exception) {
        // Any failure of the player re-enables the chip and shows a short error under it.
        inCorso.value = false
        guasto.value = "Vocale non riprodotto."
    }
}

/** Chip di un messaggio vocale: tap per suonarlo. Mentre suona mostra
 *  accanto la velocità di riproduzione: un tap la cambia, anche sull'audio
 *  già in corsa, senza riavviarlo. */
@Composable
internal fun Vocale(numero: String, riga: Riga, mia: Boolean) {
    // inCorso disables the chip while a note is loading or playing, so one chip never starts two
    // players at once.
    val inCorso = remember { mutableStateOf(false) }
    val guasto = remember { mutableStateOf("") }
    val lettore = remember { mutableStateOf<MediaPlayer?>(null) }
    // Starts from the speed chosen earlier in VelocitaVocale.scelta, so each new note opens with
    // the last choice.
    val velocita = remember { mutableStateOf(VelocitaVocale.scelta) }
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier
                .clickable(enabled = !inCorso.value) {
                    // The old error is cleared before retrying, so only the result of this attempt
                    // shows.
                    inCorso.value = true; guasto.value = ""
                    // suonaVocale receives the state holders themselves, so it can write back the
                    // error, the end of playback and the player it creates.
                    scope.launch { suonaVocale(numero, riga, guasto, inCorso, lettore, velocita) }
                }
                .padding(horizontal = 6.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                if (inCorso.value) "…" else "▶",
                color = if (mia) Color.White else INCHIOSTRO
            )
            Text(
                " vocale, ${riga.voceSecondi.toInt()}″",
                color = if (mia) Color.White else INCHIOSTRO, fontSize = 14.sp
            )
            if (inCorso.value) {
                // Whole speeds drop the decimal and others use a comma: 1.0 shows "1×", 1.5 shows
                // "1,5×", 2.0 shows "2×".
                val velLabel = velocita.value.let { v ->
                    if (v == v.toInt().toFloat()) "${v.toInt()}" else "$v".replace('.', ',')
                }.let { "$it×" }
                Text(
                    velLabel,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(if (mia) Color.White.copy(alpha = .25f) else SFONDO)
                        .clickable {
                            // The next speed is applied to the running player without restarting
                            // the note; if no player exists yet, only the label changes.
                            velocita.value = VelocitaVocale.prossima()
                            lettore.value?.aVelocita(velocita.value)
                        }
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = if (mia) Color.White else INCHIOSTRO,
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                )
            }
        }
        // The error shows under the chip, light on own bubbles and red on the other's.
        if (guasto.value.isNotEmpty())
            Text(
                guasto.value,
                color = if (mia) ORO_TENUE else ROSSO,
                fontSize = 11.sp
            )
    }
}

// Icona della videocamera disegnata su una griglia di 24 unità.
@Composable
private fun IconaVideocamera(tintaIcona: Color, misura: Dp) {
    // Body and lens shape on a 24-unit grid: a rounded rectangle with a filled trapezoid on its
    // right side.
    Canvas(modifier = Modifier.size(misura)) {
        val scala = size.width / 24f
        drawRoundRect(
            color = tintaIcona,
            topLeft = Offset(2f * scala, 6f * scala),
            size = Size(13f * scala, 12f * scala),
            cornerRadius = CornerRadius(2.5f * scala)
        )
        // The closed path joins the body's right edge to a taller edge further right, which makes
        // the lens shape.
        val coda = Path().apply {
            moveTo(15f * scala, 10f * scala)
            lineTo(21.5f * scala, 6.5f * scala)
            lineTo(21.5f * scala, 17.5f * scala)
            lineTo(15f * scala, 14f * scala)
            close()
        }
        drawPath(coda, color = tintaIcona)
    }
}

/**
 * Riquadro che mostra una traccia video WebRTC in un [SurfaceViewRenderer]
 * inizializzato con il contesto EGL condiviso di [ChiamataNativa.vetro].
 */
@Composable
private fun Quadro(
    traccia: VideoTrack?,
    specchio: Boolean,
    modifier: Modifier,
    sopra: Boolean = false
) {
    // The renderer is created and initialised once per Quadro instance with the shared EGL
    // context; specchio and sopra are read only then, so later changes to them are ignored.
    val contesto = LocalContext.current
    val vista = remember {
        SurfaceViewRenderer(contesto).apply {
            init(ChiamataNativa.vetro.eglBaseContext, null)
            setMirror(specchio)
            setEnableHardwareScaler(true)
            if (sopra) setZOrderMediaOverlay(true)
        }
    }
    // Keyed on the track: when the track changes, the old one stops feeding this view and the new
    // one starts.
    DisposableEffect(traccia) {
        traccia?.addSink(vista)
        onDispose { traccia?.removeSink(vista) }
    }
    // Runs when Quadro leaves the composition; it frees the renderer's surface and EGL resources.
    DisposableEffect(Unit) {
        onDispose { vista.release() }
    }
    // The factory returns the view already created above instead of a new one, so the renderer the
    // sinks were added to is the one on screen.
    AndroidView(factory = { vista }, modifier = modifier)
}

/**
 * Plain accessors for the state holders: each one reads or writes .value and does nothing else.
 */
private fun leggiRighe(state: MutableState<List<Riga>>) = state.value

private fun leggiDecimale(state: MutableState<Double>) = state.value

private fun scriviDecimale(state: MutableState<Double>, d: Double) { state.value = d }

private fun leggiLettoFinoA(state: MutableState<Double>) = state.value

private fun scriviLettoFinoA(state: MutableState<Double>, d: Double) { state.value = d }

private fun leggiNomeAltro(state: MutableState<String>) = state.value

private fun leggiCampo(state: MutableState<String>) = state.value

private fun leggiTesto(state: MutableState<String>) = state.value

private fun leggiGuaio(state: MutableState<String>) = state.value

private fun scriviGuaio(state: MutableState<String>, s: String) { state.value = s }

private fun leggiInVolo(state: MutableState<List<String>>) = state.value

private fun leggiRegistratore(state: MutableState<MediaRecorder?>) = state.value

private fun leggiInterruttore(state: MutableState<Boolean>) = state.value

private fun scriviInterruttore(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun leggiContatore(state: MutableState<Int>) = state.value

private fun scriviContatore(state: MutableState<Int>, i: Int) { state.value = i }

private fun leggiIstante(state: MutableState<Long>) = state.value

private fun scriviIstante(state: MutableState<Long>, l: Long) { state.value = l }

private fun leggiRinvio(state: MutableState<Riga?>) = state.value

private fun leggiSegnale(state: MutableState<Boolean>) = state.value

private fun scriviSegnale(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun leggiRigaScelta(state: MutableState<Riga?>) = state.value

private fun scriviRigaScelta(state: MutableState<Riga?>, r: Riga?) { state.value = r }

private fun leggiChiamata(state: MutableState<ChiamataNativa?>) = state.value

private fun leggiVideo(state: MutableState<VideoTrack?>) = state.value

private fun leggiAvviso(state: MutableState<String>) = state.value

private fun leggiBozza(state: MutableState<String>) = state.value

private fun leggiNota(state: MutableState<String>) = state.value

private fun leggiChiamataInCorso(state: MutableState<ChiamataNativa?>) = state.value

private fun leggiIndice(state: MutableState<Int>) = state.value

private fun scriviIndice(state: MutableState<Int>, i: Int) { state.value = i }

private fun leggiAperto(state: MutableState<Boolean>) = state.value

private fun scriviAperto(state: MutableState<Boolean>, z: Boolean) { state.value = z }

/**
 * Ricarica dalla rete le righe della conversazione: ne conserva la copia
 * grezza in Ricordo, aggiorna le righe, il punto letto e, se c'è, il nome
 * dell'altro. Se la rete non risponde lascia tutto com'è.
 */
private suspend fun conversazioneRicarica(
    voce: Voce,
    righe: MutableState<List<Riga>>,
    lettoFinoA: MutableState<Double>,
    nomeAltro: MutableState<String>
) {
    // Any exception is turned into null, so a failed reload returns early and leaves rows, read
    // mark and name as they were.
    val risposta = withContext(Dispatchers.IO) {
        try { Rete.righe(voce.numero) } catch (e: Exception) { null }
    }
    if (risposta == null || risposta.codice != 200) return
    val grezze = risposta.corpo.optJSONArray("righe")
    // A reply without "righe" counts as zero rows, and the empty list then replaces what was on
    // screen.
    val oggetti = (0 until (grezze?.length() ?: 0)).map { grezze!!.getJSONObject(it) }
    // The raw JSON is cached, and the next visit to this conversation starts from it before its
    // first reload.
    Ricordo.righe[voce.numero] = oggetti
    righe.value = oggetti.map { Riga(it) }
    // A missing read mark resets to 0.0, which turns every own message back to a single tick.
    lettoFinoA.value = risposta.corpo.optDouble("letto_fino_a", 0.0)
    // The other side's name is updated only when the reply carries a non-empty one, so a missing
    // field keeps the last name.
    risposta.corpo.optJSONObject("altro")?.optString("nome")?.takeIf { it.isNotEmpty() }
        ?.let { nomeAltro.value = it }
}

// Le chiamate al server della chat: null se la rete non risponde.
private fun inviaMessaggio(voce: Voce, campi: Map<String, String>): Rete.Risposta? =
    try { Rete.mandaModulo("/messaggi/${voce.numero}", campi) } catch (_: Exception) { null }

/**
 * Like the other senders, exceptions are turned into null so callers treat them the same as no
 * reply from the network.
 */
private fun inviaFotoSulServer(voce: Voce, jpeg: ByteArray): Rete.Risposta? =
    try { Rete.mandaFoto(voce.numero, jpeg) } catch (_: Exception) { null }

private fun inviaVocale(voce: Voce, dato: ByteArray, secondi: Double): Rete.Risposta? =
    try { Rete.mandaVoce(voce.numero, dato, secondi) } catch (_: Exception) { null }

/**
 * Sends the row id as "cosa" and the choice of deleting for everyone as "tutti", "1" or "0".
 */
private fun eliminaSulServer(voce: Voce, perTutti: Boolean, riga: Riga): Rete.Risposta? = try {
    Rete.mandaModulo("/messaggi/${voce.numero}/elimina", mapOf("cosa" to riga.id, "tutti" to if (perTutti) "1" else "0"))
} catch (_: Exception) { null }

// Il vocale appena registrato, dove lo scrive conversazioneIniziaRegistrazione.
private fun leggiDatoVocale(casa: ChatNativa): ByteArray? =
    File(casa.cacheDir, "vocale.m4a").takeIf { it.length() > 0 }?.readBytes()

/** Avvia la chiamata passando per MainActivity, che apre la pagina dei
 *  messaggi di questo numero con la chiamata richiesta (voce o video). */
private fun conversazioneChiama(voce: Voce, nativa: ChatNativa, video: Boolean = false) {
    // For the number 393331234 and video, the path is "/messaggi/393331234?chiama=video".
    val percorso =
        "/messaggi/${voce.numero}?chiama=" + (if (video) "video" else "voce")
    // FLAG_ACTIVITY_SINGLE_TOP reuses MainActivity when it is already on top, which then gets the
    // intent as a new intent instead of opening a second copy.
    nativa.startActivity(
        Intent(nativa, MainActivity::class.java)
            .putExtra("apri", percorso)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    )
}

/** Toglie la chiamata entrante e apre in MainActivity la pagina dei messaggi di questo numero. */
private fun conversazioneRispondi(nativa: ChatNativa, voce: Voce, entranteId: MutableState<String>) {
    // The banner is cleared before leaving, so it does not reappear here until the polling loop
    // sees the call ringing again.
    entranteId.value = ""
    nativa.startActivity(
        Intent(nativa, MainActivity::class.java)
            .putExtra("apri", "/messaggi/${voce.numero}")
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    )
}

/**
 * Manda un messaggio: la bolla pendente compare subito, la rete lavora nel
 * frattempo; al successo si ricarica l'intera conversazione, altrimenti si
 * mostra il guaio.
 */
internal fun conversazioneManda(
    scope: CoroutineScope,
    testo: MutableState<String>,
    guaio: MutableState<String>,
    inVolo: MutableState<List<String>>,
    rinvio: MutableState<Riga?>,
    scorrimento: LazyListState,
    righe: MutableState<List<Riga>>,
    voce: Voce,
    lettoFinoA: MutableState<Double>,
    nomeAltro: MutableState<String>
) {
    // Surrounding spaces are trimmed and blank text is ignored; the field empties at once, before
    // the network is involved.
    val daMandare = testo.value.trim()
    if (daMandare.isEmpty()) return
    testo.value = ""
    guaio.value = ""
    // The pending text is appended as is; two identical texts sent quickly are both listed, and
    // each send later removes one of them.
    inVolo.value = inVolo.value + daMandare
    // The quote id is taken before the reply state is cleared, so the request still carries it.
    val citataId = rinvio.value?.id ?: ""
    rinvio.value = null
    scope.launch {
        // scorre fino alla bolla appena aggiunta
        val indice = leggiRighe(righe).size + leggiInVolo(inVolo).size - 1
        scorrimento.scrollToItem(indice)
        // invio in rete, con la riga citata se c'è
        val risposta = withContext(Dispatchers.IO) {
            inviaMessaggio(
                voce,
                buildMap {
                    put("testo", daMandare)
                    if (citataId.isNotEmpty()) put("risposta_a", citataId)
                }
            )
        }
        // Reloading before removing the pending text means the confirmed row is already listed
        // when the pending text disappears.
        if (risposta != null && risposta.codice == 200) {
            conversazioneRicarica(voce, righe, lettoFinoA, nomeAltro)
        } else {
            guaio.value = risposta?.corpo?.optString("errore")?.takeIf { it.isNotEmpty() }
                ?: "Non mandato: la rete non risponde."
        }
        // la pendente esce di scena in ogni caso
        inVolo.value = inVolo.value - daMandare
    }
}

/**
 * The menu closes before the request; the reply is ignored and the conversation is reloaded
 * whether or not the reaction went through.
 */
internal fun conversazioneReagisci(scope: kotlinx.coroutines.CoroutineScope, menuSu: MutableState<Riga?>, voce: Voce, righe: MutableState<List<Riga>>, lettoFinoA: MutableState<Double>, nomeAltro: MutableState<String>, riga: Riga, segno: String) {
    scriviRigaScelta(menuSu, null)
    scope.launch { withContext(Dispatchers.IO) { reagisciRisposta(voce, riga, segno) }; conversazioneRicarica(voce, righe, lettoFinoA, nomeAltro) }
}
/**
 * Same pattern as reactions: close the menu, send the delete, then reload whatever the result.
 */
private fun conversazioneElimina(scope: kotlinx.coroutines.CoroutineScope, menuSu: MutableState<Riga?>, voce: Voce, righe: MutableState<List<Riga>>, lettoFinoA: MutableState<Double>, nomeAltro: MutableState<String>, riga: Riga, perTutti: Boolean) {
    scriviRigaScelta(menuSu, null)
    scope.launch { withContext(Dispatchers.IO) { eliminaSulServer(voce, perTutti, riga) }; conversazioneRicarica(voce, righe, lettoFinoA, nomeAltro) }
}
/** Manda un filmato; se non resta alcun guaio, ricarica la conversazione. */
internal fun conversazioneMandaVideo(scope: kotlinx.coroutines.CoroutineScope, guaio: MutableState<String>, voce: Voce, righe: MutableState<List<Riga>>, lettoFinoA: MutableState<Double>, nomeAltro: MutableState<String>, bytes: ByteArray, tipo: String) {
    // The progress text sits in guaio while uploading; only a 200 reply clears it, and only then
    // is the conversation reloaded.
    scope.launch {
        // The progress text is placed in guaio and stays there until the reply replaces it, so it
        // blocks nothing.
        scriviGuaio(guaio, "Mando il filmato…")
        val p = withContext(Dispatchers.IO) { mandaVideoRisposta(voce, bytes, tipo) }
        // A non-200 reply uses the server's "errore" text when it is non-empty, otherwise a fixed
        // message.
        scriviGuaio(guaio, if (p?.codice == 200) "" else p?.corpo?.optString("errore")?.takeIf { it.isNotEmpty() } ?: "Filmato non mandato.")
        if (leggiGuaio(guaio).isEmpty()) conversazioneRicarica(voce, righe, lettoFinoA, nomeAltro)
    }
}
/** Manda una foto; se va a buon fine ricarica, altrimenti mostra il guaio. */
internal fun conversazioneMandaFoto(scope: kotlinx.coroutines.CoroutineScope, guaio: MutableState<String>, voce: Voce, righe: MutableState<List<Riga>>, lettoFinoA: MutableState<Double>, nomeAltro: MutableState<String>, jpeg: ByteArray) {
    // Clears the old error before sending; a failure shows the server's error or a fixed message,
    // and a success reloads.
    scope.launch {
        scriviGuaio(guaio, "")
        val p = withContext(Dispatchers.IO) { inviaFotoSulServer(voce, jpeg) }
        if (p?.codice == 200) conversazioneRicarica(voce, righe, lettoFinoA, nomeAltro)
        else scriviGuaio(guaio, p?.corpo?.optString("errore")?.takeIf { it.isNotEmpty() } ?: "Fotografia non mandata.")
    }
}

/**
 * Starts recording after the microphone permission; the callback may run at once or later, once
 * the user has answered the dialog.
 */
internal fun conversazioneIniziaRegistrazione(
    casa: ChatNativa,
    registratore: MutableState<MediaRecorder?>,
    guaio: MutableState<String>,
    registroDa: MutableState<Long>,
    registroFermo: MutableState<Boolean>,
) {
    // A recording already in progress makes a second start do nothing.
    if (registratore.value != null) return
    casa.chiediMicrofono { ok ->
        if (!ok) { guaio.value = "Senza microfono niente vocali."; return@chiediMicrofono }
        try {
            // Every recording overwrites the same cache file, which leggiDatoVocale reads back
            // when it is sent.
            val file = File(casa.cacheDir, "vocale.m4a")
            val rec = MediaRecorder()
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            // MPEG-4 container with AAC at 48 kbps and 44.1 kHz; MediaRecorder requires source,
            // then format, then encoder and output file, before prepare.
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setAudioEncodingBitRate(48000)
            rec.setAudioSamplingRate(44100)
            rec.setOutputFile(file.path)
            rec.prepare()
            rec.start()
            // The start time and recorder state are set only after start succeeds, so the UI never
            // shows a recording that did not begin.
            registroDa.value = System.currentTimeMillis()
            registroFermo.value = false
            registratore.value = rec
        } catch (e: Exception) {
            // The exception's message is appended when there is one, otherwise the text ends after
            // the colon.
            guaio.value = "Il microfono non parte: " + (e.message ?: "")
        }
    }
}

internal fun conversazioneFermaEManda(
    scope: CoroutineScope,
    registratore: MutableState<MediaRecorder?>,
    registroFermo: MutableState<Boolean>,
    registroDa: MutableState<Long>,
    guaio: MutableState<String>,
    casa: ChatNativa,
    voce: Voce,
    righe: MutableState<List<Riga>>,
    lettoFinoA: MutableState<Double>,
    nomeAltro: MutableState<String>,
) {
    // The state is cleared before stopping, so the bar and red button go away even if stop fails.
    val rec = registratore.value ?: return
    registratore.value = null
    registroFermo.value = false
    // Duration is measured from the start timestamp in seconds with a fraction, for example 3500
    // ms is 3.5.
    val secondi = (System.currentTimeMillis() - registroDa.value) / 1000.0
    try {
        // MediaRecorder.stop throws when no usable audio was recorded; the recording is then
        // dropped without a message, and finally still releases the recorder.
        rec.stop()
    } catch (e: Exception) {
        return
    } finally {
        rec.release()
    }
    // Recordings under one second are not sent: 0.8 s shows the hint to keep the button held.
    if (secondi < 1.0) {
        guaio.value = "Vocale troppo corto: tieni premuto."
        return
    }
    scope.launch {
        guaio.value = ""
        // A missing or empty file is reported as lost instead of sending empty audio.
        val bytes = withContext(Dispatchers.IO) { leggiDatoVocale(casa) } ?: run {
            guaio.value = "Vocale perso."; return@launch
        }
        val risposta = withContext(Dispatchers.IO) { inviaVocale(voce, bytes, secondi) }
        if (risposta != null && risposta.codice == 200) {
            conversazioneRicarica(voce, righe, lettoFinoA, nomeAltro)
        } else {
            guaio.value = (risposta?.corpo?.optString("errore")) ?: "Vocale non mandato."
        }
    }
}

/**
 * Discards a recording without sending it; stop and release are wrapped separately, so a failing
 * stop does not skip the release.
 */
private fun conversazioneButtaRegistrazione(registratore: MutableState<MediaRecorder?>, registroFermo: MutableState<Boolean>) {
    val rec = registratore.value ?: return
    registratore.value = null
    registroFermo.value = false
    try { rec.stop() } catch (_: Exception) {}
    try { rec.release() } catch (_: Exception) {}
}

/**
 * Renders one row of the messages list; it holds the conversation's state holders and is called
 * per index from Conversazione's LazyColumn.
 */
private class ChatNativaConversazioneRiga(
    private val righe: MutableState<List<Riga>>,
    private val miaChiave: MutableState<String>,
    private val menuSu: MutableState<Riga?>,
    private val rispostaA: MutableState<Riga?>,
    private val lettoFinoA: MutableState<Double>,
    private val adesso: MutableState<Double>,
    private val voce: Voce,
    private val ambito: CoroutineScope,
    private val casa: ChatNativa,
    private val nomeAltro: MutableState<String>,
) {
    /**
     * Receives the LazyItemScope from the items block; the row itself is picked by index from the
     * current list.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The row is read from the current list on each composition; an index past it draws nothing.
        val riga = righe.value.getOrNull(index) ?: return
        // A row is mine only once the own key is known and matches the sender; before that every
        // row is laid out as the other's.
        val mia = (miaChiave.value.isNotEmpty()
                && riga.da == miaChiave.value)

        Column {
            // intestazione di giorno quando il giorno cambia
            val giornoEtichetta = etichettaTempo(riga.istante).substringBefore(" ")
            // The first row compares against an empty label, so it always gets a heading when its
            // time is valid.
            val giornoPrima =
                if (index > 0) etichettaTempo(
                    righe.value[index - 1].istante).substringBefore(" ")
                else ""

            if (giornoEtichetta.isNotEmpty() && giornoEtichetta != giornoPrima) {
                Giorno(giornoEtichetta)
            }

            // swipe a destra per rispondere: offset in tempo reale del
            // trascinamento, azzerato quando cambia la riga
            val offX = remember(riga.id) { mutableStateOf(0f) }

            // Both gesture handlers are keyed on the row id, so they restart when the same
            // position now shows another message.
            Row(Modifier
                .fillMaxWidth()
                .pointerInput(riga.id) {
                    // A long press opens the reaction and action menu for this row.
                    detectTapGestures(onLongPress = { menuSu.value = riga })
                }
                .pointerInput(riga.id) {
                    // 70 dp is the visual limit of the drag and also the base of the reply
                    // threshold.
                    val deltaMax = 70.dp.toPx()
                    // cumulato is the raw drag sum while the bubble's offset is clamped between 0
                    // and 70 dp; leftward drags leave the bubble in place. The reply triggers
                    // above 30% of 70 dp, 21 dp: at 3 px per dp, 210 px limit and 63 px threshold.
                    var cumulato = 0f
                    detectHorizontalDragGestures(
                        onDragStart = { cumulato = 0f },
                        onDragCancel = { offX.value = 0f },
                        onDragEnd = {
                            if (cumulato > deltaMax * 0.3f) rispostaA.value = riga
                            offX.value = 0f
                        },
                    ) { _, d -> cumulato = (cumulato + d); offX.value = cumulato.coerceIn(0f, deltaMax) }
                },
                horizontalArrangement = if (mia) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically) {
                // indicatore "rispondi" che si disvela con lo swipe a destra
                if (offX.value > 30f && !mia) {
                    // The reply arrow shows once the drag passes 30 px (pixels, not dp), and only
                    // beside the other's messages.
                    Text(
                        "\u21a9",
                        color = TENUE,
                        fontSize = 18.sp,
                        modifier = Modifier.padding(end = 6.dp),
                    )
                }
                // The offset moves only the bubble and its reactions; the row itself keeps its
                // layout.
                Column(
                    Modifier
                        .offset { IntOffset(offX.value.toInt(), 0) },
                    horizontalAlignment = if (mia) Alignment.End else Alignment.Start) {
                    // The body is chosen in a fixed order: photo, then voice note, then video,
                    // then text, so a row with both a photo and a voice file shows as a photo.
                    if (riga.fotoFile.isNotEmpty()) {
                        Bolla(mia, riga,
                            lettoFinoA.value, adesso.value, {
                                Foto(riga, voce)
                            })
                    } else if (riga.voceFile.isNotEmpty()) {
                        Bolla(mia, riga,
                            lettoFinoA.value, adesso.value, {
                                Voce(mia, riga, voce)
                            })
                    } else if (riga.video) {
                        Bolla(mia, riga,
                            lettoFinoA.value, adesso.value, { Video(riga, mia, ambito, voce, casa) })
                    } else {
                        Bolla(mia, riga,
                            lettoFinoA.value, adesso.value, { Testo(riga, mia) })
                    }
                    // reazioni alla riga
                    if (riga.reazioni.isNotEmpty()) {
                        Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.Top) {
                            // The count is shown only above one: "👍 3" for three, just "👍" for
                            // one; reactions that include mine are highlighted.
                            riga.reazioni.forEach { r ->
                                val lab = r.segno + (if (r.quanti > 1) " ${r.quanti}" else "")
                                Text(lab, fontSize = 13.sp,
                                    modifier = Modifier
                                        .padding(end = 4.dp)
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(if (r.mia) ORO_TENUE else CARTA)
                                        .border(1.dp, FILO, RoundedCornerShape(10.dp))
                                        .clickable {
                                            // Tapping a reaction chip sends the same sign for this
                                            // row and then reloads, through the same path as the
                                            // menu.
                                            conversazioneReagisci(ambito, menuSu, voce, righe, lettoFinoA, nomeAltro, riga, r.segno)
                                        }
                                        .padding(horizontal = 6.dp, vertical = 2.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}

// Il corpo della bolla di testo, con sopra la riga citata se c'è.
@Composable
private fun Testo(riga: Riga, mia: Boolean) {
    // White on own filled bubbles, dark ink on the other's white ones; the quote uses the same
    // colour with lower opacity.
    val tinta = if (mia) Color.White else INCHIOSTRO
    Column {
        // The quote box appears when the quoted row has a preview or was deleted; a deleted one
        // shows "Messaggio eliminato" instead of its old preview.
        if (riga.citAnteprima.isNotEmpty() || riga.citPerduto) {
            Text(
                if (riga.citPerduto) "Messaggio eliminato" else riga.citAnteprima,
                Modifier.padding(bottom = 4.dp).clip(RoundedCornerShape(6.dp))
                    .background(tinta.copy(alpha = 0.12f)).padding(horizontal = 8.dp, vertical = 3.dp),
                color = tinta.copy(alpha = 0.8f), fontSize = 13.sp, maxLines = 2
            )
        }
        // The message text is drawn in full, with no line limit, under the quote if there is one.
        Text(riga.testo, color = tinta, fontSize = 15.sp)
    }
}
