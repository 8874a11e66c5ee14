package it.zaltalia.app

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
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
import androidx.compose.foundation.shape.CircleShape
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Tondo con foto quando c'è, altrimenti iniziali su sfondo pieno. */
@Composable
fun Tondo(voce: Voce) {
    // Starts from the cached photo; loads it off the main thread only if missing and the contact has one.
    val foto by produceState<Bitmap?>(Immagini.presa("/messaggi/foto/" + voce.numero), voce.numero) {
        // value is only null when the cache had no photo; contacts without a photo never trigger a
        // load.
        if (value == null && voce.conFoto) {
            value = withContext(Dispatchers.IO) { caricaFoto(voce) }
        }
    }
    // Copied to a local val because a delegated property can't be smart-cast; the null check then
    // lets f be used as a Bitmap.
    val f = foto
    if (f != null) {
        Image(
            f.asImageBitmap(), null,
            modifier = Modifier.size(43.dp).clip(CircleShape), contentScale = ContentScale.Crop
        )
        // Returns early so the photo and the initials circle are never both drawn.
        return
    }
    Box(
        modifier = Modifier.size(43.dp).background(tinta(voce.chiave.ifEmpty { voce.nome }), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Text(iniziali(voce.nome), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
