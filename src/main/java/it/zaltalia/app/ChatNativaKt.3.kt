package it.zaltalia.app

import android.media.MediaPlayer
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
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
import kotlinx.coroutines.withContext

private val CARTA = Color(0xFFFFFFFF)
private val TENUE = Color(0xFF6B6B6A)

@Composable
private fun Giorno(etichetta: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // The label is always shown uppercase, whatever case the caller passes.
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
private fun Fotografia(numero: String, file: String) {
    val chiave = "/messaggi/$numero/immagine/$file"
    // The cached bitmap is the initial value, so a cached image draws on the first frame. Keying
    // on chiave restarts loading when the number or file changes; the load runs only on a cache
    // miss.
    val bmp by produceState(Immagini.presa(chiave), chiave) {
        // Loading runs on the IO dispatcher to keep disk or network work off the main thread. A
        // null result leaves the placeholder shown.
        if (value == null) value = withContext(Dispatchers.IO) { Immagini.carica(chiave) }
    }
    // The delegated state is copied to a local so the null check smart-casts.
    val img = bmp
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
        // A fixed 180dp placeholder is shown while the bitmap is null.
        Box(
            Modifier.size(180.dp).background(CARTA, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center
        ) { Text("…", color = TENUE) }
    }
}

// Sets the playback speed, ignoring players that reject it.
private fun MediaPlayer.aVelocita(v: Float) {
    // Any exception from reading or setting the params is swallowed, so an unsupported speed
    // leaves the current rate unchanged.
    try { playbackParams = playbackParams.setSpeed(v) } catch (_: Exception) {}
}
