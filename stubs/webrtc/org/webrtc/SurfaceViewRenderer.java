// Sostituto di WebRTC per le prove e per l'avvio qui (la libreria nativa vera non si carica su questo
// host): solo le classi e i membri che ChiamataNativa e Quadro usano, senza audio né video.
package org.webrtc;

/** La vista di una traccia video: una SurfaceView vuota. */
public class SurfaceViewRenderer extends android.view.SurfaceView implements VideoSink {
    public SurfaceViewRenderer(android.content.Context contesto) { super(contesto); }

    /**
     * Does nothing here, so no frame is ever drawn.
     */
    public void init(EglBase.Context contesto, RendererCommon.RendererEvents eventi) {}

    public void setMirror(boolean specchio) {}

    public void setEnableHardwareScaler(boolean scala) {}

    public void release() {}
}
