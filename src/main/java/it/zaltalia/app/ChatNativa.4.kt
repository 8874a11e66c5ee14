package it.zaltalia.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

/**
 * Must match the surface behind the icons for the camera lens to look cut out.
 */
private val CARTA = Color.White                      // colore di fondo "carta"

@Composable
private fun IconaMicrofono(tintaIcona: Color, misura: Dp) {
    Canvas(Modifier.size(misura)) {
        // Coordinates sit on a 24-unit grid scaled to the width. For example, 48 px gives u = 2
        // px, so the capsule is 12×22 px.
        val u = size.width / 24f
        val s = Stroke(width = u * 1.8f, cap = StrokeCap.Round)
        // capsula
        drawRoundRect(tintaIcona, topLeft = Offset(9f * u, 2.5f * u), size = Size(6f * u, 11f * u), cornerRadius = CornerRadius(3f * u))
        // archetto
        drawArc(tintaIcona, startAngle = 0f, sweepAngle = 180f, useCenter = false,
            topLeft = Offset(6f * u, 6f * u), size = Size(12f * u, 12f * u), style = s)
        // stelo
        drawLine(tintaIcona, start = Offset(12f * u, 18f * u), end = Offset(12f * u, 21f * u),
            strokeWidth = u * 1.8f, cap = StrokeCap.Round)
    }
}

@Composable
private fun IconaFotocamera(tintaIcona: Color, misura: Dp) {
    Canvas(Modifier.size(misura)) {
        val u = size.width / 24f
        // corpo
        drawRoundRect(tintaIcona, topLeft = Offset(2.5f * u, 7f * u), size = Size(19f * u, 13f * u), cornerRadius = CornerRadius(2.5f * u))
        // gobba piccola
        drawRoundRect(tintaIcona, topLeft = Offset(8.5f * u, 4.5f * u), size = Size(7f * u, 4f * u), cornerRadius = CornerRadius(1.5f * u))
        // obiettivo (bucato con il colore di fondo)
        drawCircle(CARTA, radius = 3.6f * u, center = Offset(12f * u, 13.5f * u))
        // The lens is faked by painting a white disc over the body, so it reads as a hole only on
        // a white background; on any other background a white ring shows.
        drawCircle(tintaIcona, radius = 2.2f * u, center = Offset(12f * u, 13.5f * u))
    }
}

@Composable
private fun IconaGraffetta(tintaIcona: Color, misura: Dp) {
    Canvas(Modifier.size(misura)) {
        val u = size.width / 24f
        val clip = Path().apply {
            moveTo(16.5f * u, 6.5f * u)
            lineTo(16.5f * u, 15f * u)
            // With forceMoveTo = false, each arc joins the previous line, keeping the clip a
            // single stroke. Each arc ends on the x of the next lineTo (8, 14, 11), so no gaps
            // appear.
            arcTo(rect = Rect(8f * u, 10.5f * u, 16.5f * u, 19.5f * u), startAngleDegrees = 0f, sweepAngleDegrees = 180f, forceMoveTo = false)
            lineTo(8f * u, 5.5f * u)
            arcTo(rect = Rect(8f * u, 2.5f * u, 14f * u, 8.5f * u), startAngleDegrees = 180f, sweepAngleDegrees = 180f, forceMoveTo = false)
            lineTo(14f * u, 13.5f * u)
            arcTo(rect = Rect(11f * u, 12f * u, 14f * u, 15f * u), startAngleDegrees = 0f, sweepAngleDegrees = 180f, forceMoveTo = false)
            lineTo(11f * u, 7f * u)
        }
        drawPath(clip, color = tintaIcona, style = Stroke(width = u * 1.7f, cap = StrokeCap.Round))
    }
}
