package it.zaltalia.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.viewinterop.AndroidView
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

// Icona della videocamera disegnata su una griglia di 24 unità.
@Composable
private fun IconaVideocamera(tintaIcona: Color, misura: Dp) {
    Canvas(modifier = Modifier.size(misura)) {
        // Maps the 24-unit grid onto the canvas; a 48 px wide canvas gives scala 2, so the body
        // starts at x 4, y 12.
        val scala = size.width / 24f
        drawRoundRect(
            color = tintaIcona,
            topLeft = Offset(2f * scala, 6f * scala),
            size = Size(13f * scala, 12f * scala),
            cornerRadius = CornerRadius(2.5f * scala)
        )
        val coda = Path().apply {
            moveTo(15f * scala, 10f * scala)
            lineTo(21.5f * scala, 6.5f * scala)
            lineTo(21.5f * scala, 17.5f * scala)
            lineTo(15f * scala, 14f * scala)
            close()
        }
        drawPath(coda, color = tintaIcona)
    }
}

/**
 * Riquadro che mostra una traccia video WebRTC in un [SurfaceViewRenderer]
 * inizializzato con il contesto EGL condiviso di [ChiamataNativa.vetro].
 */
@Composable
private fun Quadro(
    traccia: VideoTrack?,
    specchio: Boolean,
    modifier: Modifier,
    sopra: Boolean = false
) {
    val contesto = LocalContext.current
    // The renderer is created once per composition slot, so specchio and sopra are read only at
    // creation and later changes to them have no effect.
    val vista = remember {
        SurfaceViewRenderer(contesto).apply {
            init(ChiamataNativa.vetro.eglBaseContext, null)
            setMirror(specchio)
            setEnableHardwareScaler(true)
            // Z-order of a SurfaceView is set before it is attached to a window.
            if (sopra) setZOrderMediaOverlay(true)
        }
    }
    // Keyed on the track: when it changes, the sink is detached from the old track before being
    // attached to the new one.
    DisposableEffect(traccia) {
        traccia?.addSink(vista)
        onDispose { traccia?.removeSink(vista) }
    }
    DisposableEffect(Unit) {
        // Frees the renderer's EGL resources when the composable leaves the composition.
        onDispose { vista.release() }
    }
    AndroidView(factory = { vista }, modifier = modifier)
}
