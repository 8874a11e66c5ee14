package it.zaltalia.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * La fotografia del contatto, dal server; null se manca o non si legge.
 */
suspend fun caricaRitratto(numero: String): Bitmap? = try {
    // Missing bytes or undecodable data give null, since decodeByteArray returns null on bad
    // input.
    Rete.byteDi("/messaggi/foto/$numero")?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
} catch (_: Exception) {
    null
}
