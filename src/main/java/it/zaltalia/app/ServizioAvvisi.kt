package it.zaltalia.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.webkit.CookieManager

import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class ServizioAvvisi : Service() {

    companion object {
        private val CASA: String get() = System.getProperty("zaltalia.avvisi") ?: "https://avvisi.example"
        private const val OGNI_QUANTO_MS = 8000L
        private const val SVEGLIA_MS = 600000L
        private const val AVVISO_SENTINELLA = 1
        const val AVVISO_CHIAMATA = 2
        private const val AVVISO_MESSAGGIO = 3
        const val CANALE_MESSAGGI = "messaggi"
        const val CANALE_CHIAMATE = "chiamate"
        const val CANALE_SENTINELLA = "sentinella2"
        const val AZIONE_RIFIUTA = "it.zaltalia.app.RIFIUTA"
        const val AZIONE_SVEGLIA = "it.zaltalia.app.SVEGLIA"

        /** Vero quando l'app è a schermo: in quel caso qui non si avvisa. */
        @Volatile var appInVista: Boolean = false

        fun avvia(dove: Context) {
            val i = Intent(dove, ServizioAvvisi::class.java)
            // Errors are ignored, so a start refused by the system is simply lost until the next
            // call or alarm.
            try { dove.startForegroundService(i) } catch (_: Exception) { }
        }
    }

    /** Per ogni conversazione, quanti messaggi da leggere s'erano già visti. */
    private val visti = HashMap<String, Int>()
    /** Impronta dell'ultima risposta vista, per chiedere solo il cambiamento vero. */
    private var impronta: String? = null
    private var filo: Thread? = null
    /** Vero quando il server risponde senza sessione: finché non la rivede, si tace. */
    private var fuoriSessione = false
    /** Quale chiamata stiamo segnalando: serve a ricordare di smettere di suonare
     *  se chi chiama richiude da solo. */
    private var chiamataAvvisata: String? = null
    /** La chiamata rifiutata dall'avviso: se una risposta del server la porta ancora, non si segnala. */
    @Volatile private var rifiutata: String? = null

    /** Momento di avvio del servizio, per il «vive» dello stato. */
    private val natoIl = SystemClock.elapsedRealtime()
    /** Quante volte la sveglia ha fatto ripartire il servizio. */
    private var svegliate = 0

    /** Cache delle facce già scaricate, valida un'ora. */
    private val facce = HashMap<String, Pair<Long, Bitmap?>>()

    /** Scorciatoie già inviate al launcher: si rinnovano al massimo ogni ora. */
    private val scorciatoieFatte = HashMap<String, Long>()

    override fun onCreate() {
        super.onCreate()
        preparaCanali()
    }

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        // Called on every start, not only the first, because a service started with
        // startForegroundService must call startForeground promptly.
        startForeground(AVVISO_SENTINELLA, avvisoSentinella())
        // Every start pushes the alarm another ten minutes ahead. The fixed request code 9 plus
        // FLAG_UPDATE_CURRENT keeps a single pending alarm.
        armaSveglia()
        if (i?.action == AZIONE_SVEGLIA) svegliate++
        // Rifiuto dall'avviso di chiamata: lo si comunica al server in un filo a parte.
        if (i?.action == AZIONE_RIFIUTA) {
            // Missing extras become empty strings. The notification is cancelled locally even if
            // the POST that follows fails.
            val id = i.getStringExtra("id") ?: ""
            val num = i.getStringExtra("numero") ?: ""
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            rifiutata = id
            nm.cancel(AVVISO_CHIAMATA)
            chiamataAvvisata = null
            // Network work runs off the main thread. Its errors are swallowed, so a failed hang-up
            // is never retried.
            Thread { riaggancia(num, id) }.apply { isDaemon = true }.start()
        }
        // Only one polling thread is kept alive. Repeated starts from the alarm or a hang-up do
        // not stack up loops.
        if (filo?.isAlive != true) {
            filo = Thread { giro() }.apply { isDaemon = true; start() }
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        filo?.interrupt()
        filo = null
        super.onDestroy()
    }

    /**
     * Loop run on the worker thread: one long-poll after another, stopping only when the thread is
     * interrupted, as onDestroy does. A sleep cut short by the interrupt returns at once; any
     * other error waits 8 s and retries.
     */
    private fun giro() {
        while (!Thread.currentThread().isInterrupted) {
            try {
                chiedi()
                // Fuori sessione basta un controllo al minuto; dentro si richiede quasi subito.
                Thread.sleep(if (fuoriSessione) 60_000L else 400L)
            } catch (_: InterruptedException) {
                return
            } catch (_: Exception) {
                // Niente linea, o la risposta non torna: si riprova, non si muore.
                try { Thread.sleep(OGNI_QUANTO_MS) } catch (_: InterruptedException) { return }
            }
        }
    }

    /** Sveglia di Android fra dieci minuti: fa ripartire il servizio se il processo è stato chiuso. */
    private fun armaSveglia() {
        try {
            @Suppress("DEPRECATION")
            val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val fra = System.currentTimeMillis() + SVEGLIA_MS
            am.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, fra, PendingIntent.getForegroundService(
                    this, 9, Intent(this, ServizioAvvisi::class.java).setAction(AZIONE_SVEGLIA),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        } catch (_: Exception) { }
    }

    /** Una richiesta lunga al server: 200 con lo stato nuovo, 304 se non è cambiato nulla. */
    private fun chiedi() {
        // With no session cookie nothing is asked and no state changes; the loop just sleeps and
        // tries again.
        val cookie = CookieManager.getInstance().getCookie(CASA) ?: return
        val c = URL("$CASA/messaggi/attendi").openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 8000
            c.readTimeout = 40000
            c.setRequestProperty("Cookie", cookie)
            c.setRequestProperty("User-Agent", "ZaltaliaApp/1 sentinella")
            // Stato di questo telefono, comunicato al server.
            c.setRequestProperty("X-Zaltalia-Stato", statoSentinella())
            // The tag is sent back in quotes because the ETag is stored without them. With no
            // stored tag every poll gets a full 200 body.
            impronta?.let { c.setRequestProperty("If-None-Match", "\"$it\"") }
            // Any code other than 200 is taken like a 304: nothing is read and the caller polls
            // again after 400 ms, or after 60 s while out of session.
            val code = c.responseCode
            if (code == 200) {
                val txt = c.inputStream.bufferedReader().readText()
                // An empty or missing ETag becomes null, so the next request carries no
                // If-None-Match and the server has to answer with the full state.
                val nuova = c.getHeaderField("ETag")?.trim('"')?.ifEmpty { null }
                impronta = nuova
                leggi(JSONObject(txt))
            } // 304: niente di nuovo, si richiede subito.
        } finally { c.disconnect() }
    }

    private fun statoSentinella(): String {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        val esente = try { pm.isIgnoringBatteryOptimizations(packageName) } catch (_: Exception) { false }
        val sonno = try { pm.isDeviceIdleMode } catch (_: Exception) { false }
        // Seconds since this service instance was created, so the value resets whenever the
        // process restarts.
        val vive = (SystemClock.elapsedRealtime() - natoIl) / 1000
        return "esente=${if (esente) "si" else "NO"};dorme=${if (sonno) "si" else "no"}" +
            ";vive=${vive};sveglie=$svegliate"
    }

    private fun leggi(j: JSONObject) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Senza «versione» la sessione non c'è più.
        if (!j.has("versione")) {
            // The sign-in notice is posted only when the session is first lost, not on every poll
            // that stays out of session. It reuses the message id with no tag, so it never clashes
            // with per-conversation notices, which are tagged by number.
            if (!fuoriSessione && !appInVista) {
                nm.notify(AVVISO_MESSAGGIO, avvisoMessaggio("", "Ops!", 0, "Serve l’accesso: apri l’app"))
            }
            fuoriSessione = true
            return
        }
        if (fuoriSessione) {
            // Di nuovo in sessione: si toglie l'avviso d'accesso.
            fuoriSessione = false
            // Cancels only the untagged sign-in notice; per-conversation notices keep their tag.
            nm.cancel(AVVISO_MESSAGGIO)
        }

        // ── Chiamata in arrivo ────────────────────────────────────────────
        val chi = j.optJSONObject("chiamata")
        if (chi != null && chi.optString("id") != rifiutata) {
            val id = chi.optString("id")
            val num = chi.optString("numero")
            val nome = chi.optString("nome").ifEmpty { "Ops!" }
            val video = chi.optBoolean("video")
            // Read before chiamataAvvisata is updated below, so a call is "new" only on the first
            // poll that shows its id. The notification is reposted on every poll, but the activity
            // opens only once per call.
            val nuova = chiamataAvvisata != id
            nm.notify(AVVISO_CHIAMATA, avvisoChiamata(id, num, nome, video))
            // Sotto Android 10 si apre direttamente la pagina della chiamata,
            // solo se la chiamata è nuova e l'app non è già a schermo.
            if (nuova && Build.VERSION.SDK_INT < 29 && !appInVista) {
                try {
                    startActivity(Intent(this, MainActivity::class.java).apply {
                        putExtra("apri", "/messaggi/$num?squilla=1")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    })
                } catch (_: Exception) { }
            }
            // Remembered so that a later poll with no "chiamata" object cancels the ringing
            // notification when the caller hangs up.
            chiamataAvvisata = id
        } else if (chiamataAvvisata != null) {
            nm.cancel(AVVISO_CHIAMATA)
            chiamataAvvisata = null
        }

        // ── Messaggi nuovi per fila ───────────────────────────────────────
        val voci = j.optJSONArray("voci")
        val presenti = HashSet<String>()
        if (voci != null) {
            for (k in 0 until voci.length()) {
                val v = voci.getJSONObject(k)
                val num = v.optString("numero")
                val dl = v.optInt("da_leggere")
                presenti.add(num)
                // A conversation seen for the first time counts as 0 unread, so any dl above 0
                // notifies. If the count drops, nothing is shown, but the lower value is stored so
                // the next rise notifies again. For example, a stored 3 followed by 2 and then 4
                // notifies only on the 4.
                val prima = (visti[num] ?: 0)
                if (dl > prima && !appInVista) {
                    nm.notify(num, AVVISO_MESSAGGIO, avvisoMessaggio(num, v.optString("nome"), dl))
                }
                // The count is updated even while the app is on screen. That way, messages read
                // there do not raise a notice later.
                visti[num] = dl
            }
        }
        // Conversazioni non più elencate: si tolgono i loro avvisi.
        for (num in visti.keys.toList()) if (num !in presenti) {
            visti.remove(num)
            nm.cancel(num, AVVISO_MESSAGGIO)
        }
    }

    private fun apri(dove: String, richiesta: Int): PendingIntent {
        val i = Intent(this, MainActivity::class.java).apply {
            putExtra("apri", dove)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return PendingIntent.getActivity(
            this, richiesta, i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /** La riga fissa del servizio in primo piano. L'azione apre la scheda del canale,
     *  dove la si può nascondere. */
    private fun avvisoSentinella(): Notification {
        val scheda = Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
            putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName)
            putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, CANALE_SENTINELLA)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val chiudi = PendingIntent.getActivity(
            this, 8, scheda, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(this, CANALE_SENTINELLA)
            .setContentTitle("Ops!")
            .setContentText("Pronta a ricevere chiamate e messaggi.")
            .setVisibility(Notification.VISIBILITY_SECRET)
            .setSmallIcon(R.drawable.ic_avviso)
            .setColor(0xFF0057FC.toInt())
            .setContentIntent(apri("/messaggi", 0))
            .setOngoing(true)
            .addAction(Notification.Action.Builder(
                null, "Nascondi questa riga", chiudi).build())
            .build()
    }

    /** L'avviso di chiamata in stile CallStyle: rifiutare passa dal servizio,
     *  rispondere apre la pagina della conversazione. */
    private fun avvisoChiamata(id: String, num: String, nome: String, video: Boolean): Notification {
        val utente = Person.Builder().setName(nome).setImportant(true).apply {
            faccia(num)?.let { setIcon(IconCompat.createWithBitmap(it)) }
        }.build()
        val squillo = apri("/messaggi/$num?squilla=1&rispondi=1", 4)
        val rifiuta = PendingIntent.getService(
            this, 5,
            Intent(this, ServizioAvvisi::class.java).setAction(AZIONE_RIFIUTA)
                .putExtra("id", id).putExtra("numero", num),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CANALE_CHIAMATE)
            .setContentTitle(nome)
            .setContentText(if (video) "Videochiamata in arrivo" else "Chiamata in arrivo")
            .setSmallIcon(R.drawable.ic_avviso)
            .setColor(0xFF0057FC.toInt())
            .setColorized(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setOnlyAlertOnce(false)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(utente, rifiuta, squillo))
            // La stessa pagina anche a tutto schermo, sopra il blocco schermo.
            .setFullScreenIntent(apri("/messaggi/$num?squilla=1", 2), true)
            .setContentIntent(apri("/messaggi/$num?squilla=1", 2))
            .build()
    }

    /** Comunica al server che la chiamata è stata rifiutata. */
    private fun riaggancia(num: String, id: String) {
        val cookie = CookieManager.getInstance().getCookie(CASA) ?: return
        var k: HttpURLConnection? = null
        try {
            k = URL("$CASA/messaggi/$num/riaggancia").openConnection() as HttpURLConnection
            k.requestMethod = "POST"
            k.doOutput = true
            k.connectTimeout = 8000
            k.readTimeout = 8000
            k.setRequestProperty("Cookie", cookie)
            k.setRequestProperty("User-Agent", "ZaltaliaApp/1 sentinella")
            k.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            k.outputStream.use { it.write("id=$id&perche=rifiutata".toByteArray()) }
            k.inputStream.use { it.readBytes() }
        } catch (_: Exception) {
        } finally { k?.disconnect() }
    }

    /** La faccia di chi scrive, scaricata col cookie della sessione e ritagliata tonda.
     *  Anche l'esito vuoto resta in cache per un'ora. */
    private fun faccia(num: String): Bitmap? {
        // With no number there is nothing to fetch, and no cache entry is made.
        if (num.isEmpty()) return null
        val ora = SystemClock.elapsedRealtime()
        // Cache entries use elapsedRealtime, so wall-clock changes do not affect the one-hour
        // limit. A null result is cached too, which stops repeat downloads of missing photos.
        facce[num]?.let { (quando, viso) -> if (ora - quando < 3_600_000) return viso }
        val cookie = CookieManager.getInstance().getCookie(CASA)
        var viso: Bitmap? = null
        if (cookie != null) {
            var k: HttpURLConnection? = null
            try {
                k = URL("$CASA/messaggi/foto/$num").openConnection() as HttpURLConnection
                k.connectTimeout = 4000
                k.readTimeout = 6000
                k.setRequestProperty("Cookie", cookie)
                k.setRequestProperty("User-Agent", "ZaltaliaApp/1 sentinella")
                if (k.responseCode == 200) {
                    val arr = k.inputStream.use { it.readBytes() }
                    viso = BitmapFactory.decodeByteArray(arr, 0, arr.size)?.let { tonda(it) }
                }
            } catch (_: Exception) { } finally { k?.disconnect() }
        }
        // Stored even when there was no cookie, so a face missing for that reason stays missing
        // for an hour.
        facce[num] = Pair(ora, viso)
        return viso
    }

    /** Ritaglio circolare. */
    private fun tonda(b: Bitmap): Bitmap {
        // Square side equals the shorter edge. For a 200×300 image the side is 200 and the image
        // is drawn at y = -50, so the middle is kept.
        val lato = minOf(b.width, b.height)
        val out = Bitmap.createBitmap(lato, lato, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val carta = Paint(Paint.ANTI_ALIAS_FLAG)
        c.drawCircle(lato / 2f, lato / 2f, lato / 2f, carta)
        // SRC_IN keeps image pixels only where the circle was drawn, so the corners stay
        // transparent.
        carta.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        c.drawBitmap(b, (lato - b.width) / 2f, (lato - b.height) / 2f, carta)
        return out
    }

    /** Scorciatoia di conversazione per il contatto, con la sua faccia se c'è.
     *  Si rinnova al massimo ogni ora. */
    private fun scorciatoia(num: String, nome: String, volto: Bitmap?, chi: Person): String {
        val id = "chat-$num"
        val ora = SystemClock.elapsedRealtime()
        // Returns the id without pushing again, but only after a push has succeeded. A failed push
        // is not recorded, so it is tried again next time.
        scorciatoieFatte[id]?.let { if (ora - it < 3_600_000) return id }
        try {
            val c = ShortcutInfoCompat.Builder(this, id)
                .setShortLabel(nome.ifEmpty { num })
                .setLongLived(true)
                .setPerson(chi)
                .setIntent(Intent(this, MainActivity::class.java).apply {
                    action = Intent.ACTION_VIEW
                    putExtra("apri", "/messaggi/$num")
                })
            volto?.let { c.setIcon(IconCompat.createWithBitmap(it)) }
            ShortcutManagerCompat.pushDynamicShortcut(this, c.build())
            scorciatoieFatte[id] = ora
        } catch (_: Exception) { }
        return id
    }

    /** L'avviso di messaggio in stile conversazione, col nome e la faccia del contatto. */
    private fun avvisoMessaggio(
        num: String, nome: String, quanti: Int, testo: String? = null
    ): Notification {
        val pagina = if (num.isEmpty()) "/messaggi" else "/messaggi/$num"
        val contatto = Person.Builder().setName(nome.ifEmpty { "Ops!" }).apply {
            faccia(num)?.let { setIcon(IconCompat.createWithBitmap(it)) }
        }.build()
        val stile = NotificationCompat.MessagingStyle(contatto)
            .setGroupConversation(false)
            .addMessage(testo ?: if (quanti > 1) "$quanti nuovi messaggi" else "Nuovo messaggio",
                System.currentTimeMillis(), contatto)
        val avviso = NotificationCompat.Builder(this, CANALE_MESSAGGI)
            .setStyle(stile)
            .setSmallIcon(R.drawable.ic_avviso)
            .setColor(0xFF0057FC.toInt())
            .setAutoCancel(true)
            .setContentIntent(apri(pagina, num.hashCode()))
        // Legata alla scorciatoia del contatto, solo quando si sa chi è.
        if (num.isNotEmpty()) {
            // faccia is called a second time here. It normally hits the cache filled when contatto
            // was built, so no second download happens.
            avviso.setShortcutId(scorciatoia(num, nome, faccia(num), contatto))
        }
        return avviso.build()
    }

    private fun preparaCanali() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Canale vecchio, sostituito da "sentinella2".
        nm.deleteNotificationChannel("sentinella")
        nm.createNotificationChannel(
            NotificationChannel(
                CANALE_SENTINELLA, "Servizio attivo", NotificationManager.IMPORTANCE_MIN
            ).apply {
                setShowBadge(false)
                description =
                    "La riga che tiene l'app pronta a ricevere chiamate e messaggi " +
                    "anche quando e' chiusa. Android la pretende: senza, spegnerebbe il servizio."
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(CANALE_MESSAGGI, "Messaggi", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Nuovi messaggi, senza anteprima."
                enableVibration(true)
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(CANALE_CHIAMATE, "Chiamate", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Chiamate e videochiamate in arrivo."
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
                )
                enableVibration(true)
                // Pattern: wait 0 ms, vibrate 600, pause 250, vibrate 600.
                vibrationPattern = longArrayOf(0, 600, 250, 600)
            }
        )
    }
}
