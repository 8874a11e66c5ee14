package it.zaltalia.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Avvia il servizio degli avvisi quando il telefono riparte.
class AvvioCompletato : BroadcastReceiver() {
    override fun onReceive(dove: Context, cosa: Intent) {
        // Any other broadcast delivered here is ignored, so the service starts only after a
        // reboot.
        if (cosa.action == Intent.ACTION_BOOT_COMPLETED) {
            ServizioAvvisi.avvia(dove)
        }
    }
}
