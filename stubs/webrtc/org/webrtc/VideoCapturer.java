// Sostituto di WebRTC per le prove e per l'avvio qui (la libreria nativa vera non si carica su questo
// host): solo le classi e i membri che ChiamataNativa e Quadro usano, senza audio né video.
package org.webrtc;

public interface VideoCapturer {
    void initialize(SurfaceTextureHelper helper, android.content.Context contesto, CapturerObserver osservatore);

    void startCapture(int larghezza, int altezza, int fotogrammi);

    void stopCapture() throws InterruptedException;

    boolean isScreencast();

    void dispose();
}
