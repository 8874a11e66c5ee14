// Sostituto di WebRTC per le prove e per l'avvio qui (la libreria nativa vera non si carica su questo
// host): solo le classi e i membri che ChiamataNativa e Quadro usano, senza audio né video.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;

    MediaStreamTrack(String id) {
        this.id = id;
        Nativo.prendi(this);
    }

    public String id() { return id; }

    public void dispose() { Nativo.lascia(this); }
}
