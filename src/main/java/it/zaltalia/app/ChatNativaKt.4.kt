package it.zaltalia.app

import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

private val INCHIOSTRO = Color(0xFF3C3C3B)

private val SFONDO = Color(0xFFF2F3F5)
private val ROSSO = Color(0xFFD03B2F)
private val ORO_TENUE = Color(0xFFBFD4FF)

/** Chip di un messaggio vocale: tap per suonarlo. Mentre suona mostra
 *  accanto la velocità di riproduzione: un tap la cambia, anche sull'audio
 *  già in corsa, senza riavviarlo. */
@Composable
private fun Vocale(numero: String, riga: Riga, mia: Boolean) {
    val inCorso = remember { mutableStateOf(false) }
    val guasto = remember { mutableStateOf("") }
    val lettore = remember { mutableStateOf<MediaPlayer?>(null) }
    // Starts from the speed last chosen, so every voice message opens at the same rate.
    val velocita = remember { mutableStateOf(VelocitaVocale.scelta) }
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier
                .clickable(enabled = !inCorso.value) {
                    // The previous error is cleared before each attempt so a stale message never
                    // sits beside a new playback.
                    inCorso.value = true; guasto.value = ""
                    // inviaVocale receives the state holders themselves, so it can write back the
                    // error, the end of playback and the player it creates.
                    scope.launch { inviaVocale(numero, riga, guasto, inCorso, lettore, velocita) }
                }
                .padding(horizontal = 6.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                if (inCorso.value) "…" else "▶",
                color = if (mia) Color.White else INCHIOSTRO
            )
            Text(
                " vocale, ${riga.voceSecondi.toInt()}″",
                color = if (mia) Color.White else INCHIOSTRO, fontSize = 14.sp
            )
            if (inCorso.value) {
                // Whole speeds show without decimals and others with a comma, e.g. 1.0 gives "1×"
                // and 1.5 gives "1,5×".
                val velLabel = velocita.value.let { v ->
                    if (v == v.toInt().toFloat()) "${v.toInt()}" else "$v".replace('.', ',')
                }.let { "$it×" }
                Text(
                    velLabel,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(if (mia) Color.White.copy(alpha = .25f) else SFONDO)
                        .clickable {
                            // The speed is changed on the live player rather than by relaunching,
                            // so audio already playing keeps its position; when nothing is playing
                            // only the stored choice changes.
                            velocita.value = VelocitaVocale.prossima()
                            lettore.value?.aVelocita(velocita.value)
                        }
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = if (mia) Color.White else INCHIOSTRO,
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                )
            }
        }
        // An empty string means no error, so nothing is shown.
        if (guasto.value.isNotEmpty())
            Text(
                guasto.value,
                color = if (mia) ORO_TENUE else ROSSO,
                fontSize = 11.sp
            )
    }
}
