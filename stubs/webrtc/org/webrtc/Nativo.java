// Sostituto di WebRTC per le prove e per l'avvio qui (la libreria nativa vera non si carica su questo
// host): la memoria nativa che il vero WebRTC tiene per ogni connessione, sorgente e traccia
// finché non se ne chiama dispose().
package org.webrtc;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Nativo {
    private static final Set<Object> VIVI = ConcurrentHashMap.newKeySet();

    private Nativo() {}

    static void prendi(Object oggetto) { VIVI.add(oggetto); }

    static void lascia(Object oggetto) {
        if (!VIVI.remove(oggetto)) throw new IllegalStateException(oggetto.getClass().getSimpleName() + " già liberato");
    }

    /** Quanti oggetti aspettano ancora il loro dispose(). */
    public static int vivi() { return VIVI.size(); }
}
