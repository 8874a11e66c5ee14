// Sostituto di WebRTC per le prove e per l'avvio qui (la libreria nativa vera non si carica su questo
// host): solo le classi e i membri che ChiamataNativa e Quadro usano, senza audio né video.
package org.webrtc;

import java.util.Collections;

public class RtpSender {
    private RtpParameters parametri = new RtpParameters(Collections.singletonList(new RtpParameters.Encoding()));

    public RtpParameters getParameters() { return parametri; }

    /**
     * Always accepts here; the real sender can return false.
     */
    public boolean setParameters(RtpParameters parametri) {
        this.parametri = parametri;
        return true;
    }
}
