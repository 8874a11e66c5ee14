// Sostituto di WebRTC per le prove e per l'avvio qui (la libreria nativa vera non si carica su questo
// host): solo le classi e i membri che ChiamataNativa e Quadro usano, senza audio né video.
package org.webrtc;

public class MediaSource {
    MediaSource() { Nativo.prendi(this); }

    public void dispose() { Nativo.lascia(this); }
}
