// Sostituto di WebRTC per le prove e per l'avvio qui (la libreria nativa vera non si carica su questo
// host): solo le classi e i membri che ChiamataNativa e Quadro usano, senza audio né video.
package org.webrtc;

import java.util.List;

public class RtpParameters {
    public static class Encoding {
        public Integer maxBitrateBps;
        public Integer minBitrateBps;
    }

    public final List<Encoding> encodings;

    RtpParameters(List<Encoding> encodings) { this.encodings = encodings; }
}
