package it.zaltalia.app

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoTrack

// La chiamata nativa via WebRTC; la segnalazione passa per Rete.
//
// CONTRATTO WebRTC: la traccia audio sta nella PRIMA sdp (l'offerta), mai aggiunta dopo.
class ChiamataNativa(
    private val contesto: Context,
    private val numero: String,
    // Se true, anche la telecamera.
    val conVideo: Boolean = false,
    // Riceve gli stati della chiamata: "chiamo", "squilla", "parla", "chiusa <perche>".
    private val diCosa: (String) -> Unit,
) {
    /**
     * An empty string means the server has not yet assigned an id to this call.
     */
    @Volatile var idChiamata: String = ""
        private set
    @Volatile var suTracciaSua: ((VideoTrack) -> Unit)? = null
    @Volatile var tracciaMia: VideoTrack? = null
        private set
    private val audio = contesto.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    @Volatile private var pc: PeerConnection? = null
    @Volatile private var traccia: AudioTrack? = null
    @Volatile private var telecamera: CameraVideoCapturer? = null
    @Volatile private var risposta: String = ""
    // Se è già uscito un candidato relè.
    @Volatile private var releInBusta = false
    // Quando è uscito il primo relè.
    @Volatile private var releA = 0L
    // Candidati raccolti in tutto, e quando è uscito il primo.
    @Volatile private var candidati = 0
    @Volatile private var primoCandidatoA = 0L
    @Volatile private var chiusa = false
    // Quello che la chiamata crea e a chiusura va liberato (dispose), in ordine di creazione.
    private val daLiberare = java.util.concurrent.CopyOnWriteArrayList<() -> Unit>()

    // Il tono di libero mentre dall'altra parte squilla.
    @Volatile private var trillo: ToneGenerator? = null

    private fun trilloAcceso(acceso: Boolean) {
        try {
            // Turning the tone on again while it is already playing does nothing, so no second
            // generator is created.
            if (acceso && trillo == null) {
                // The tone uses the voice-call stream at volume 85 on ToneGenerator's 0 to 100
                // scale.
                val t = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 85)
                t.startTone(ToneGenerator.TONE_SUP_RINGTONE)
                trillo = t
            } else if (!acceso) {
                // The tone is stopped and the generator released before the reference is dropped.
                trillo?.let { it.stopTone(); it.release() }
                trillo = null
            }
        } catch (_: Exception) {}
    }

    private fun modoComunicazione() {
        // Recording this call as the active one is what later allows audioComEra to restore the
        // audio. It has to happen before any track is created.
        attiva = this
        try { audio.isMicrophoneMute = false } catch (_: Exception) {}
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        audio.isSpeakerphoneOn = false
    }

    // Il vivavoce si accende solo su comando esplicito.
    fun vivavoce(acceso: Boolean) { audio.isSpeakerphoneOn = acceso }

    /** Solo la chiamata attiva riporta l'audio com'era: una chiamata vecchia che si chiude
     *  non deve toccare l'audio di una nuova. */
    private fun audioComEra() {
        // A call that was never made active, or was replaced by a newer one, returns here.
        // Clearing attiva first keeps a second close from resetting the audio again.
        if (attiva != this) return
        attiva = null
        audio.mode = AudioManager.MODE_NORMAL
        audio.isSpeakerphoneOn = false
    }

    // La PeerConnectionFactory e l'EglBase si creano una volta sola e si riusano.
    companion object {
        // La chiamata che tiene l'audio in modo comunicazione.
        @Volatile private var attiva: ChiamataNativa? = null
        @Volatile private var fabbrica: PeerConnectionFactory? = null
        val vetro: EglBase by lazy { EglBase.create() }
        fun prepara(contesto: Context): PeerConnectionFactory {
            // Later calls reuse the first factory, so PeerConnectionFactory.initialize runs only
            // once per process.
            fabbrica?.let { return it }
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(contesto.applicationContext)
                    .createInitializationOptions())
            // The encoder and decoder share the same EglBase context that the camera capturer
            // uses.
            val f = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(DefaultVideoEncoderFactory(vetro.eglBaseContext, true, true))
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(vetro.eglBaseContext))
                .createPeerConnectionFactory()
            fabbrica = f
            return f
        }
    }

    // I server ICE li dà il server; se la lettura fallisce si parte senza.
    private fun ghiaccio(): PeerConnection.RTCConfiguration {
        val elenco = mutableListOf<PeerConnection.IceServer>()
        try {
            val servers = Rete.leggi("/messaggi/ghiaccio").corpo.optJSONArray("iceServers")
            for (i in 0 until (servers?.length() ?: 0)) {
                val s = servers!!.getJSONObject(i)
                val urls = mutableListOf<String>()
                val u = s.optJSONArray("urls")
                for (k in 0 until (u?.length() ?: 0)) urls.add(u!!.getString(k))
                // Server entries with no urls are skipped. Username and credential are set only
                // when the entry has a username.
                if (urls.isEmpty()) continue
                val b = PeerConnection.IceServer.builder(urls)
                if (s.has("username")) {
                    b.setUsername(s.optString("username")); b.setPassword(s.optString("credential"))
                }
                elenco.add(b.createIceServer())
            }
        } catch (_: Exception) {}
        // If the request or the parsing fails, the list stays empty, or holds only the entries
        // read before the error.
        return PeerConnection.RTCConfiguration(elenco)
    }

    private fun prepara(): PeerConnection? {
        modoComunicazione()
        val f = prepara(contesto)
        val c = f.createPeerConnection(ghiaccio(), object : PeerConnection.Observer {
            override fun onIceCandidate(c: IceCandidate) {
                candidati++
                // Segna quando arriva il primo candidato e il primo relè.
                if (primoCandidatoA == 0L) primoCandidatoA = System.currentTimeMillis()
                // Relay candidates are recognized only by the " typ relay" text inside the
                // candidate line.
                if (c.sdp.contains(" typ relay")) {
                    // Only the first relay sets releA, so the 400ms wait in descrizioneCompleta is
                    // measured from that first relay.
                    if (!releInBusta) releA = System.currentTimeMillis()
                    releInBusta = true
                }
            }
            override fun onIceConnectionChange(stato: PeerConnection.IceConnectionState) {
                // After a close, ICE state changes are ignored. A FAILED state that arrives while
                // the connection shuts down does not start a second close or report "parla".
                if (chiusa) return
                when (stato) {
                    PeerConnection.IceConnectionState.CONNECTED,
                    PeerConnection.IceConnectionState.COMPLETED -> { trilloAcceso(false); diCosa("parla") }
                    PeerConnection.IceConnectionState.FAILED -> chiudi("linea-caduta")
                    else -> {}
                }
            }
            override fun onAddStream(s: MediaStream) {}
            // La traccia video dell'altro va a chi la mostra.
            override fun onAddTrack(
                r: RtpReceiver,
                fs: Array<out MediaStream>
            ) {
                val t = r.track()
                // Only video tracks are passed on; the remote audio needs no handling here.
                if (t is VideoTrack) suTracciaSua?.invoke(t)
            }
            override fun onRemoveStream(s: MediaStream) {}
            override fun onDataChannel(d: DataChannel) {}
            override fun onRenegotiationNeeded() {}
            override fun onSignalingChange(s: PeerConnection.SignalingState) {}
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
            override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
            override fun onIceConnectionReceivingChange(r: Boolean) {}
        }) ?: return null
        // La traccia audio entra prima che si crei l'offerta.
        val sa = f.createAudioSource(MediaConstraints())
        val t = f.createAudioTrack("voce", sa)
        daLiberare += listOf({ sa.dispose() }, { t.dispose() })
        // The audio track is added before crea() runs, so the offer or answer SDP already carries
        // it. This follows the contract above.
        c.addTrack(t, listOf("zaltalia"))
        traccia = t
        // Telecamera frontale se c'è, altrimenti la prima.
        if (conVideo) try {
            val enum = Camera2Enumerator(contesto)
            // Front camera first, then the first device listed. With no camera at all, no video is
            // sent.
            val dev = enum.deviceNames.firstOrNull { enum.isFrontFacing(it) }
                ?: enum.deviceNames.firstOrNull()
            if (dev != null) {
                val cap = enum.createCapturer(dev, null)
                val th = SurfaceTextureHelper.create("telecamera", vetro.eglBaseContext)
                val src = f.createVideoSource(cap.isScreencast)
                cap.initialize(th, contesto, src.capturerObserver)
                // The capture request is 1280x720 at 30 fps.
                cap.startCapture(1280, 720, 30)
                val vt = f.createVideoTrack("video", src)
                // Tetto e pavimento al bitrate del video.
                val sender = c.addTrack(vt, listOf("zaltalia"))
                try {
                    val p = sender.parameters
                    // Video bitrate is limited to between 300 kbit/s and 1.5 Mbit/s for every
                    // encoding.
                    p.encodings?.forEach { it.maxBitrateBps = 1_500_000; it.minBitrateBps = 300_000 }
                    sender.setParameters(p)
                } catch (_: Exception) {}
                telecamera = cap
                daLiberare += listOf({ th.dispose() }, { cap.dispose() }, { src.dispose() }, { vt.dispose() })
                tracciaMia = vt
            }
        } catch (_: Exception) {}
        this.pc = c
        return c
    }

    // Si aspetta che la raccolta dei candidati finisca, ma non oltre 3,5s; se un relè
    // è uscito da più di 400ms si va avanti subito.
    private fun descrizioneCompleta(pc: PeerConnection): String {
        val via = System.currentTimeMillis()
        // Loop exit example: a relay candidate arriving 1000ms after the start ends the wait at
        // about 1400 to 1480ms, because polling runs every 80ms. Without any relay, the wait ends
        // when gathering is COMPLETE or at 3500ms, whichever comes first.
        while (System.currentTimeMillis() - via < 3500 &&
            pc.iceGatheringState() != PeerConnection.IceGatheringState.COMPLETE
            && !(releInBusta && releA > 0 &&
                 System.currentTimeMillis() - releA > 400))
            Thread.sleep(80)
        // With no local description this returns an empty string, and every caller treats an empty
        // string as a failed call.
        val d = pc.localDescription ?: return ""
        return JSONObject().put("type", d.type.canonicalForm()).put("sdp", d.description).toString()
    }

    private fun aspettaLocale(pc: PeerConnection, sd: SessionDescription) {
        val l = java.util.concurrent.CountDownLatch(1)
        pc.setLocalDescription(object : SdpObserver by Sordo() {
            override fun onSetSuccess() { l.countDown() }
            override fun onSetFailure(e: String?) { l.countDown() }
        }, sd)
        l.await()
    }

    private fun aspettaRemota(pc: PeerConnection, grezza: String): Boolean {
        return try {
            val j = JSONObject(grezza)
            val sd = SessionDescription(
                SessionDescription.Type.fromCanonicalForm(j.getString("type")), j.getString("sdp"))
            val l = java.util.concurrent.CountDownLatch(1)
            var ok = false
            pc.setRemoteDescription(object : SdpObserver by Sordo() {
                // ok becomes true only on success. The latch is released on failure as well, so
                // the wait always ends once WebRTC reports back.
                override fun onSetSuccess() { ok = true; l.countDown() }
                override fun onSetFailure(e: String?) { l.countDown() }
            }, sd)
            l.await()
            ok
        } catch (_: Exception) { false }
    }

    private fun crea(pc: PeerConnection, offerta: Boolean): SessionDescription? {
        val l = java.util.concurrent.CountDownLatch(1)
        var gen: SessionDescription? = null
        val osc = object : SdpObserver by Sordo() {
            override fun onCreateSuccess(d: SessionDescription?) { gen = d; l.countDown() }
            override fun onCreateFailure(e: String?) { l.countDown() }
        }
        val vincoli = MediaConstraints()
        // The method blocks until WebRTC reports creation success or failure. A null return means
        // the creation failed.
        if (offerta) pc.createOffer(osc, vincoli) else pc.createAnswer(osc, vincoli)
        l.await()
        return gen
    }

    /** Chiama: true se il server ha accettato la chiamata e dall'altra parte squilla. */
    fun chiama(): Boolean {
        val c = prepara() ?: return false
        diCosa("chiamo")
        // A failed offer closes the call through falla(), which reports "chiusa linea-caduta".
        val offerta = crea(c, true) ?: return falla()
        aspettaLocale(c, offerta)
        val sdp = descrizioneCompleta(c)
        if (sdp.isEmpty()) return falla()
        // Any network exception counts as a refusal, the same as a code other than 200.
        val r = try { Rete.mandaModulo("/messaggi/$numero/chiama", mapOf("video" to (if (conVideo) "1" else "0"), "sdp" to sdp)) } catch (_: Exception) { null }
        if (r == null || r.codice != 200) return falla()
        // The id is stored only after a 200 response. Any earlier falla() therefore sends no
        // riaggancia.
        idChiamata = r.corpo.optString("id")
        trilloAcceso(true)
        diCosa("squilla")
        return true
    }

    /** Prepara la risposta all'offerta del chiamante; la manda confermaRisposta. */
    fun preparaRisposta(id: String, offertaGrezza: String): Boolean {
        // The id is stored before anything can fail, so a failing confermaRisposta will still send
        // riaggancia with this id.
        idChiamata = id
        val c = prepara() ?: return false
        if (!aspettaRemota(c, offertaGrezza)) return false
        val sd = crea(c, false) ?: return false
        aspettaLocale(c, sd)
        risposta = descrizioneCompleta(c)
        return risposta.isNotEmpty()
    }

    /** Manda al chiamante la risposta preparata. */
    fun confermaRisposta(): Boolean {
        // An empty risposta means preparaRisposta did not succeed, so nothing is sent and the call
        // is not closed.
        if (risposta.isEmpty()) return false
        val r = try { Rete.mandaModulo("/messaggi/$numero/rispondi", mapOf("id" to idChiamata, "sdp" to risposta)) } catch (_: Exception) { null }
        return if (r != null && r.codice == 200) true else falla()
    }

    /** Chiude in locale, senza avvisare il server. */
    fun abbandona() {
        // Unlike chiudi, this sends nothing to the server and does not call diCosa, and it leaves
        // traccia set.
        if (chiusa) return
        chiusa = true
        try { telecamera?.stopCapture() } catch (_: Exception) {}
        telecamera = null
        tracciaMia = null
        try { pc?.close() } catch (_: Exception) {}
        libera()
        pc = null
        trilloAcceso(false)
        audioComEra()
    }

    /** Chiamata in uscita: arriva la risposta dell'altro (l'SDP grezzo). */
    fun rispostaArrivata(grezza: String) {
        // Once the call is closed, pc is null and a late answer is ignored.
        val c = pc ?: return
        if (!aspettaRemota(c, grezza)) falla()
    }

    // Libera la connessione e il resto in un filo a parte: chiudi arriva anche dal callback ICE,
    // dove WebRTC non lascia distruggere la connessione che lo chiama.
    private fun libera() {
        val c = pc
        val cose = daLiberare.toList().asReversed()
        daLiberare.clear()
        Thread {
            try { c?.dispose() } catch (_: Exception) {}
            cose.forEach { try { it() } catch (_: Exception) {} }
        }.start()
    }

    // Chiude per linea caduta e restituisce false.
    private fun falla(): Boolean { chiudi("linea-caduta"); return false }

    /** Chiude la linea e, se la chiamata ha un id, lo dice al server. */
    fun chiudi(perche: String) {
        if (chiusa) return
        // The flag is set before the network call, so a repeated chiudi, including one coming from
        // the ICE callback, returns immediately.
        chiusa = true
        // The server is told only when an id exists. A call that fails before the server answers
        // 200 closes locally only.
        if (idChiamata.isNotEmpty()) try {
            Rete.mandaModulo("/messaggi/$numero/riaggancia", mapOf("id" to idChiamata, "perche" to perche))
        } catch (_: Exception) {}
        trilloAcceso(false)
        try { telecamera?.stopCapture() } catch (_: Exception) {}
        telecamera = null
        tracciaMia = null
        try { pc?.close() } catch (_: Exception) {}
        libera()
        pc = null
        traccia = null
        audioComEra()
        diCosa("chiusa $perche")
    }

    // Osservatore che non fa niente: base per quelli che ascoltano un solo evento.
    private class Sordo : SdpObserver {
        override fun onCreateSuccess(d: SessionDescription?) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(e: String?) {}
        override fun onSetFailure(e: String?) {}
    }
}
