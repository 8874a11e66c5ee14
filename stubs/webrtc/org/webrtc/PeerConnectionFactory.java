// Sostituto di WebRTC per le prove e per l'avvio qui (la libreria nativa vera non si carica su questo
// host): solo le classi e i membri che ChiamataNativa e Quadro usano, senza audio né video.
package org.webrtc;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        public static Builder builder(android.content.Context contesto) { return new Builder(); }

        public static class Builder {
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static class Builder {
        /**
         * The factories are ignored, because this stub encodes and decodes no video.
         */
        public Builder setVideoEncoderFactory(VideoEncoderFactory fabbrica) { return this; }

        public Builder setVideoDecoderFactory(VideoDecoderFactory fabbrica) { return this; }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!inizializzata) throw new IllegalStateException("PeerConnectionFactory.initialize non è stato chiamato");
            return new PeerConnectionFactory();
        }
    }

    private static volatile boolean inizializzata;

    public static void initialize(InitializationOptions opzioni) { inizializzata = true; }

    public static Builder builder() { return new Builder(); }

    private PeerConnectionFactory() {}

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configurazione, PeerConnection.Observer osservatore) {
        return new PeerConnection(configurazione, osservatore);
    }

    public AudioSource createAudioSource(MediaConstraints vincoli) { return new AudioSource(); }

    public AudioTrack createAudioTrack(String id, AudioSource sorgente) { return new AudioTrack(id); }

    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }

    public VideoTrack createVideoTrack(String id, VideoSource sorgente) { return new VideoTrack(id); }
}
