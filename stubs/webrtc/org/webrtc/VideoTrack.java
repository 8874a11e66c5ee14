// Sostituto di WebRTC per le prove e per l'avvio qui (la libreria nativa vera non si carica su questo
// host): solo le classi e i membri che ChiamataNativa e Quadro usano, senza audio né video.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    final List<VideoSink> destinatari = new ArrayList<>();

    VideoTrack(String id) { super(id); }

    public void addSink(VideoSink sink) { destinatari.add(sink); }

    public void removeSink(VideoSink sink) { destinatari.remove(sink); }
}
