package it.zaltalia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val CELESTE = Color(0xFF0057FC)
internal val CARTA = Color(0xFFFFFFFF)
internal val TENUE = Color(0xFF6B6B6A)
private val ROSSO = Color(0xFFD03B2F)
internal val FILO = Color(0xFFE3E4E6)
internal val ORO_TENUE = Color(0xFFBFD4FF)

@Composable
internal fun Bolla(mia: Boolean, riga: Riga?, lettoFinoA: Double, adesso: Double, dentro: @Composable () -> Unit) {
    // The sender's own bubble has a square top-right corner and the other side's a square top-left
    // corner.
    val forma = if (mia) RoundedCornerShape(topStart = 12.dp, topEnd = 0.dp, bottomStart = 12.dp, bottomEnd = 12.dp) else RoundedCornerShape(topStart = 0.dp, topEnd = 12.dp, bottomStart = 12.dp, bottomEnd = 12.dp)
    // Clip comes before background so the fill follows the rounded shape. Only the white bubble
    // gets a border, so it stands out from the page.
    val mod = Modifier.widthIn(max = 300.dp).clip(forma).background(if (mia) CELESTE else CARTA)
        .let { if (mia) it else it.border(1.dp, FILO, forma) }.padding(horizontal = 10.dp, vertical = 6.dp)
    Column(modifier = mod, horizontalAlignment = Alignment.End) {
        dentro()
        // Without a positive istante no footer is drawn at all.
        if (riga != null && riga.istante > 0.0) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Minuti rimasti prima della scadenza; sotto i 5 il testo è in evidenza.
                if (riga.muore > 0.0 && adesso > 0.0) {
                    // Truncation plus one rounds up whole minutes, e.g. 90 s left gives 1 + 1 = 2.
                    // Up to 60 s past muore, toInt() still yields 0, so "1 min" shows.
                    val minuti = ((riga.muore - adesso) / 60).toInt() + 1
                    // Expired values below 1 and values of 100 or more hide the label.
                    if (minuti in 1..99) {
                        val sottoCinque = minuti <= 5
                        Text(
                            text = "$minuti min  ",
                            fontSize = 11.sp,
                            color = if (sottoCinque) (if (mia) ORO_TENUE else ROSSO)
                            else (if (mia) Color.White.copy(alpha = 0.72f) else TENUE),
                            fontWeight = if (sottoCinque) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
                Text(soloOra(riga.istante), fontSize = 11.sp, color = if (mia) Color.White.copy(alpha = 0.82f) else TENUE)
                if (mia) {
                    // The check is inclusive, so a message stamped exactly at lettoFinoA counts as
                    // read.
                    val letto = riga.istante <= lettoFinoA
                    // Negative letter spacing makes the two check marks overlap.
                    Text(if (letto) " \u2713\u2713" else " \u2713", fontSize = 11.sp,
                        color = if (letto) ORO_TENUE else Color.White.copy(alpha = 0.82f), letterSpacing = (-2).sp)
                }
            }
        }
    }
}
