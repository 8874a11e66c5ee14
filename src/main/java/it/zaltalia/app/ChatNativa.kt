package it.zaltalia.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider

// La chat nativa, disegnata con Compose.
class ChatNativa : ComponentActivity() {
    // Foto scelte dalla galleria: ogni immagine viene ridotta a 1600 px al massimo
    // e ricompressa in JPEG prima di passarla al chiamante.
    var suFotoScelta: ((ByteArray) -> Unit)? = null
    private val scegliFoto = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { scelte ->
        val poi = suFotoScelta ?: return@registerForActivityResult
        if (scelte.isEmpty()) return@registerForActivityResult
        // Reading and re-encoding happen off the main thread, and each result is handed back on
        // the UI thread.
        Thread {
            for (uri in scelte) {
                try {
                    val flusso = contentResolver.openInputStream(uri) ?: continue
                    val grezzi = flusso.use { it.readBytes() }
                    var raggio = android.graphics.BitmapFactory.decodeByteArray(grezzi, 0, grezzi.size) ?: continue
                    // Only downscales. For example, 3200×2400 gives a factor of 0.5 and becomes
                    // 1600×1200, while 1200×800 keeps a factor of 1 and stays as it is.
                    val fattore = minOf(1f, 1600f / maxOf(raggio.width, raggio.height))
                    if (fattore < 1f) {
                        raggio = android.graphics.Bitmap.createScaledBitmap(
                            raggio, (raggio.width * fattore).toInt(), (raggio.height * fattore).toInt(), true,
                        )
                    }
                    val pronta = java.io.ByteArrayOutputStream()
                    raggio.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, pronta)
                    // The callback runs once per image, in the order picked. An image that fails
                    // to open or decode is skipped without stopping the rest.
                    runOnUiThread { poi(pronta.toByteArray()) }
                } catch (_: Exception) {}
            }
        }.start()
    }
    fun apriGalleria() = scegliFoto.launch("image/*")

    // Toccare un video apre il lettore del telefono. FileProvider lo rende leggibile all'altra app.
    fun guardaFilmato(file: java.io.File, tipo: String) {
        try {
            // The authority string must match the FileProvider declared for the app, or
            // getUriForFile throws and nothing opens.
            val perMe = FileProvider.getUriForFile(this, "it.opsmobile.chat.file", file)
            val vista = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(perMe, tipo)
                // Without this grant the viewer app could not read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(vista)
        } catch (e: Exception) {
            // nessuna app per i filmati: amen
        }
    }

    // Filmati scelti dalla galleria: passati interi, col loro tipo (video/mp4 se ignoto).
    var suVideoScelto: ((ByteArray, String) -> Unit)? = null
    private val scegliVideo = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { scelte ->
        val poi = suVideoScelto ?: return@registerForActivityResult
        if (scelte.isEmpty()) return@registerForActivityResult
        Thread {
            for (uri in scelte) {
                try {
                    val flusso = contentResolver.openInputStream(uri) ?: continue
                    val dati = flusso.use { it.readBytes() }
                    // The whole file is read into memory before the callback, whatever its size.
                    val tipo = contentResolver.getType(uri) ?: "video/mp4"
                    runOnUiThread { poi(dati, tipo) }
                } catch (_: Exception) {}
            }
        }.start()
    }
    fun apriGalleriaVideo() = scegliVideo.launch("video/*")

    // --- voce: serve il permesso del microfono prima di registrare --------------
    var suPermessoMicrofono: ((Boolean) -> Unit)? = null
    fun chiediMicrofono(poi: (Boolean) -> Unit) = chiediPermessi(
        arrayOf(android.Manifest.permission.RECORD_AUDIO), poi,
    )

    // Serve il microfono e la fotocamera.
    fun chiediOcchioEVoce(poi: (Boolean) -> Unit) = chiediPermessi(
        arrayOf(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA), poi,
    )

    private fun chiediPermessi(quali: Array<String>, poi: (Boolean) -> Unit) {
        val manca = quali.any {
            androidx.core.app.ActivityCompat.checkSelfPermission(this, it) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED
        }
        // When every permission is already held, the answer comes at once and no dialog is shown.
        if (!manca) { poi(true); return }
        // Only one request waits at a time; a new one replaces the previous callback.
        suPermessoMicrofono = poi
        androidx.core.app.ActivityCompat.requestPermissions(this, quali, PERMESSO_VOCALE)
    }
    override fun onRequestPermissionsResult(codice: Int, permessi: Array<out String>, esiti: IntArray) {
        super.onRequestPermissionsResult(codice, permessi, esiti)
        if (codice != PERMESSO_VOCALE) return
        val poi = suPermessoMicrofono ?: return
        // Cleared before calling so a repeated result cannot fire the same callback twice.
        suPermessoMicrofono = null
        poi(esiti.all { it == android.content.pm.PackageManager.PERMISSION_GRANTED })
    }
    companion object { private const val PERMESSO_VOCALE = 81 }

    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        // niente schermate né anteprime della chat
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
        )
        // la cassa dei blob scaricati, nella cache dell'app
        val cassa = java.io.File(cacheDir, "chat")
        // The folder is created before it is published so disk writes in Immagini have a directory
        // to land in.
        cassa.mkdirs()
        Immagini.disco = cassa
        setContent { Schermate(this) }
    }
}
