package it.zaltalia.app

import android.app.KeyguardManager
import android.app.NotificationManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

// Schermata mostrata quando arriva una chiamata.
class SchermataSquillo : ComponentActivity() {
    
    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        // Impedisce catture e anteprime dello schermo.
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
            android.view.WindowManager.LayoutParams.FLAG_SECURE
        )
        // Mostra la schermata sopra il blocco, accende lo schermo
        // e chiede di togliere il blocco.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            // requestDismissKeyguard exists only from API 27, hence it stays inside the version
            // check.
            val tastiera = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
            tastiera.requestDismissKeyguard(this, null)
        }
        val id = intent.getStringExtra("id") ?: ""
        val numero = intent.getStringExtra("numero") ?: ""
        // A missing name falls back to a fixed label rather than an empty string.
        val nome = intent.getStringExtra("nome") ?: "Ops!"
        val rispondi = intent.getBooleanExtra("rispondi", false)
        // Without an id or a number the call cannot be handled, so the screen closes before
        // drawing anything.
        if (id.isEmpty() || numero.isEmpty()) {
            finish()
            return
        }
        setContent {
            Squillo(this@SchermataSquillo, id, numero, nome, rispondi)
        }
    }
    
    // Cancella l'avviso di squillo.
    fun spegniAvviso() {
        val avvisi = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        avvisi.cancel(ServizioAvvisi.AVVISO_CHIAMATA)
    }
}
