// Sostituto di WebRTC per le prove e per l'avvio qui (la libreria nativa vera non si carica su questo
// host): solo le classi e i membri che ChiamataNativa e Quadro usano, senza audio né video.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Una connessione senza rete: le descrizioni sono testo SDP che porta un gettone proprio
 * (a=ice-ufrag). La raccolta dà un candidato host, più uno relè per ogni server TURN della
 * configurazione. Due connessioni di questo processo si collegano (CONNECTED) quando ciascuna ha
 * messo come remota la descrizione locale dell'altra; close() le scollega (DISCONNECTED).
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) { this.urls = urls; }

            public Builder setUsername(String username) { this.username = username; return this; }

            public Builder setPassword(String password) { this.password = password; return this; }

            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public interface Observer {
        void onSignalingChange(SignalingState nuovo);

        void onIceConnectionChange(IceConnectionState nuovo);

        void onIceConnectionReceivingChange(boolean riceve);

        void onIceGatheringChange(IceGatheringState nuovo);

        void onIceCandidate(IceCandidate candidato);

        void onIceCandidatesRemoved(IceCandidate[] candidati);

        void onAddStream(MediaStream flusso);

        void onRemoveStream(MediaStream flusso);

        void onDataChannel(DataChannel canale);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver ricevitore, MediaStream[] flussi);
    }

    private static final Object LUCCHETTO = new Object();
    private static final Map<String, PeerConnection> APERTE = new HashMap<>();
    private static int contatore;

    private final RTCConfiguration configurazione;
    private final Observer osservatore;
    private final String gettone;
    private final List<MediaStreamTrack> tracce = new ArrayList<>();
    private final List<MediaStreamTrack> sue = new ArrayList<>();
    private volatile SessionDescription locale;
    private volatile SessionDescription remota;
    private volatile IceGatheringState raccolta = IceGatheringState.NEW;
    private IceConnectionState stato = IceConnectionState.NEW;
    private boolean chiusa;

    PeerConnection(RTCConfiguration configurazione, Observer osservatore) {
        this.configurazione = configurazione;
        this.osservatore = osservatore;
        synchronized (LUCCHETTO) {
            gettone = "zt" + (++contatore);
            APERTE.put(gettone, this);
        }
        Nativo.prendi(this);
    }

    /**
     * The stream ids are ignored. The offer's msid always names the stream "zaltalia", while the
     * real WebRTC uses the ids passed here.
     */
    public RtpSender addTrack(MediaStreamTrack traccia, List<String> flussi) {
        tracce.add(traccia);
        return new RtpSender();
    }

    /**
     * The constraints are ignored, and the observer is called at once on the caller's thread. The
     * real WebRTC reports later on its own signaling thread.
     */
    public void createOffer(SdpObserver osservatoreSdp, MediaConstraints vincoli) {
        crea(osservatoreSdp, SessionDescription.Type.OFFER);
    }

    public void createAnswer(SdpObserver osservatoreSdp, MediaConstraints vincoli) {
        if (remota == null || remota.type != SessionDescription.Type.OFFER) osservatoreSdp.onCreateFailure("Manca l'offerta remota.");
        else crea(osservatoreSdp, SessionDescription.Type.ANSWER);
    }

    private void crea(SdpObserver osservatoreSdp, SessionDescription.Type tipo) {
        if (chiusa) { osservatoreSdp.onCreateFailure("Connessione chiusa."); return; }
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + gettone + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
            .append("a=ice-ufrag:").append(gettone).append("\r\n");
        for (int i = 0; i < tracce.size(); i++) {
            MediaStreamTrack t = tracce.get(i);
            sdp.append(t instanceof VideoTrack ? "m=video 9 UDP/TLS/RTP/SAVPF 96" : "m=audio 9 UDP/TLS/RTP/SAVPF 111")
                .append("\r\na=mid:").append(i).append("\r\na=msid:zaltalia ").append(t.id()).append("\r\n");
        }
        osservatoreSdp.onCreateSuccess(new SessionDescription(tipo, sdp.toString()));
    }

    public void setLocalDescription(SdpObserver osservatoreSdp, SessionDescription descrizione) {
        if (chiusa) { osservatoreSdp.onSetFailure("Connessione chiusa."); return; }
        // This stub never sends onSignalingChange, unlike the real PeerConnection, which reports
        // each signaling state change.
        locale = descrizione;
        osservatoreSdp.onSetSuccess();
        // Gathering finishes inside this call without contacting any server. STUN urls add
        // nothing, and each TURN url becomes a relay candidate directly. The real WebRTC queries
        // the servers and reports candidates asynchronously.
        raccolta = IceGatheringState.GATHERING;
        osservatore.onIceGatheringChange(raccolta);
        List<String> candidati = new ArrayList<>();
        candidati.add("candidate:1 1 udp 2122260223 127.0.0.1 9 typ host");
        for (IceServer server : configurazione.iceServers) {
            for (String url : server.urls) {
                if (url.startsWith("turn:") || url.startsWith("turns:")) {
                    String[] parti = url.substring(url.indexOf(':') + 1).split("\\?")[0].split(":");
                    String porta = parti.length > 1 ? parti[1] : "3478";
                    candidati.add("candidate:2 1 udp 41885439 " + parti[0] + " " + porta + " typ relay raddr 127.0.0.1 rport 9");
                }
            }
        }
        StringBuilder completa = new StringBuilder(descrizione.description);
        for (String c : candidati) {
            osservatore.onIceCandidate(new IceCandidate("0", 0, c));
            completa.append("a=").append(c).append("\r\n");
        }
        locale = new SessionDescription(descrizione.type, completa.toString());
        raccolta = IceGatheringState.COMPLETE;
        osservatore.onIceGatheringChange(raccolta);
        collega();
    }

    public void setRemoteDescription(SdpObserver osservatoreSdp, SessionDescription descrizione) {
        if (chiusa) { osservatoreSdp.onSetFailure("Connessione chiusa."); return; }
        remota = descrizione;
        osservatoreSdp.onSetSuccess();
        for (String riga : descrizione.description.split("\r\n")) {
            if (riga.startsWith("m=")) {
                MediaStreamTrack sua = riga.startsWith("m=video") ? new VideoTrack("suo-video") : new AudioTrack("sua-voce");
                sue.add(sua);
                osservatore.onAddTrack(new RtpReceiver(sua), new MediaStream[0]);
            }
        }
        collega();
    }

    private static String gettoneDi(SessionDescription d) {
        for (String riga : d.description.split("\r\n")) if (riga.startsWith("a=ice-ufrag:")) return riga.substring(12);
        return "";
    }

    private void collega() {
        synchronized (LUCCHETTO) {
            if (locale == null || remota == null) return;
            PeerConnection altra = APERTE.get(gettoneDi(remota));
            if (altra == null || altra.locale == null || altra.remota == null || !gettone.equals(gettoneDi(altra.remota))) return;
            // The state jumps from NEW straight to CONNECTED, while the real WebRTC passes through
            // CHECKING first.
            altra.cambia(IceConnectionState.CONNECTED);
            cambia(IceConnectionState.CONNECTED);
        }
    }

    private void cambia(IceConnectionState nuovo) {
        if (chiusa || stato == nuovo) return;
        stato = nuovo;
        osservatore.onIceConnectionChange(nuovo);
    }

    public IceGatheringState iceGatheringState() { return raccolta; }

    public SessionDescription getLocalDescription() { return locale; }

    public void close() {
        synchronized (LUCCHETTO) {
            if (chiusa) return;
            chiusa = true;
            stato = IceConnectionState.CLOSED;
            APERTE.remove(gettone);
            PeerConnection altra = remota == null ? null : APERTE.get(gettoneDi(remota));
            if (altra != null && altra.stato == IceConnectionState.CONNECTED) altra.cambia(IceConnectionState.DISCONNECTED);
        }
    }

    /** Chiude e libera la connessione con le tracce che ha ricevuto; quelle aggiunte restano a chi le ha create. */
    public void dispose() {
        close();
        for (MediaStreamTrack sua : sue) sua.dispose();
        Nativo.lascia(this);
    }
}
