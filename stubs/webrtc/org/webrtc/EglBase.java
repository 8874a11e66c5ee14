// Sostituto di WebRTC per le prove e per l'avvio qui (la libreria nativa vera non si carica su questo
// host): solo le classi e i membri che ChiamataNativa e Quadro usano, senza audio né video.
package org.webrtc;

/** Il contesto grafico condiviso: qui non disegna niente. */
public interface EglBase {
    interface Context {
    }

    Context getEglBaseContext();

    void release();

    static EglBase create() {
        Context contesto = new Context() {};
        return new EglBase() {
            @Override public Context getEglBaseContext() { return contesto; }

            // Frees nothing here; the real release() frees the EGL context.
            @Override public void release() {}
        };
    }
}
