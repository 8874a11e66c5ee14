package it.zaltalia.app

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// La schermata principale: il sito in una WebView. Avvisi, scorciatoie e chat la aprono
// con "apri", il percorso della pagina da mostrare.
class MainActivity : ComponentActivity() {
    private lateinit var sito: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        sito = WebView(this).apply {
            settings.javaScriptEnabled = true
            // I collegamenti restano dentro l'app.
            webViewClient = WebViewClient()
        }
        setContentView(sito)
        ServizioAvvisi.avvia(this)
        apri(intent)
    }

    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        apri(i)
    }

    override fun onResume() {
        super.onResume()
        ServizioAvvisi.appInVista = true
    }

    override fun onPause() {
        ServizioAvvisi.appInVista = false
        super.onPause()
    }

    private fun apri(i: Intent) {
        val percorso = i.getStringExtra("apri") ?: "/messaggi"
        val indirizzo = Uri.parse(percorso)
        // Una chiamata che squilla va alla schermata dello squillo, con l'id letto dal server.
        if (indirizzo.getQueryParameter("squilla") == "1") {
            val numero = indirizzo.lastPathSegment ?: return
            lifecycleScope.launch {
                val id = withContext(Dispatchers.IO) { leggiRisposta(numero) }?.corpo?.optString("id") ?: ""
                startActivity(
                    Intent(this@MainActivity, SchermataSquillo::class.java)
                        .putExtra("id", id).putExtra("numero", numero).putExtra("nome", "+$numero")
                        .putExtra("rispondi", indirizzo.getQueryParameter("rispondi") == "1")
                )
            }
            return
        }
        sito.loadUrl(Rete.CASA + percorso)
    }
}
