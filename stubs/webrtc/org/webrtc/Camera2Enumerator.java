// Sostituto di WebRTC per le prove e per l'avvio qui (la libreria nativa vera non si carica su questo
// host): solo le classi e i membri che ChiamataNativa e Quadro usano, senza audio né video.
package org.webrtc;

/** Le telecamere del telefono: su questo host non ce n'è nessuna. */
public class Camera2Enumerator {
    public Camera2Enumerator(android.content.Context contesto) {}

    /**
     * Always empty here, while the real enumerator lists the device's cameras.
     */
    public String[] getDeviceNames() { return new String[0]; }

    public boolean isFrontFacing(String nome) { return false; }

    public CameraVideoCapturer createCapturer(String nome, CameraVideoCapturer.CameraEventsHandler eventi) {
        throw new IllegalArgumentException("Nessuna telecamera: " + nome);
    }
}
