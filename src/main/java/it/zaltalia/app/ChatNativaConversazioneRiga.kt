package it.zaltalia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

private class ChatNativaConversazioneRiga(
    private val righe: MutableState<List<Riga>>,
    private val miaChiave: MutableState<String>,
    private val menuSu: MutableState<Riga?>,
    private val rispostaA: MutableState<Riga?>,
    private val lettoFinoA: MutableState<Double>,
    private val adesso: MutableState<Double>,
    private val voce: Voce,
    private val ambito: CoroutineScope,
    private val casa: ChatNativa,
    private val nomeAltro: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The row is read from the current list on each composition, so index must be within
        // righe.value; the lazy list supplies it from that same list.
        val riga = righe.value[index]
        // An empty own key means no row counts as mine, even a row whose sender is also empty.
        val mia = (miaChiave.value.isNotEmpty()
                && riga.da == miaChiave.value)

        Column {
            // intestazione di giorno quando il giorno cambia
            val giornoEtichetta = etichettaTempo(riga.istante).substringBefore(" ")
            // The first row compares against an empty string, so it always gets a day header when
            // its own label is non-empty.
            val giornoPrima =
                if (index > 0) etichettaTempo(
                    righe.value[index - 1].istante).substringBefore(" ")
                else ""

            // Only the part before the first space of the time label counts as the day, so rows of
            // the same day share one header.
            if (giornoEtichetta.isNotEmpty() && giornoEtichetta != giornoPrima) {
                Giorno(giornoEtichetta)
            }

            // swipe a destra per rispondere: offset in tempo reale del
            // trascinamento, azzerato quando cambia la riga
            val offX = remember(riga.id) { mutableStateOf(0f) }

            Row(Modifier
                .fillMaxWidth()
                .pointerInput(riga.id) {
                    detectTapGestures(onLongPress = { menuSu.value = riga })
                }
                .pointerInput(riga.id) {
                    // The full swipe travel is 70dp in pixels for this density; the reply
                    // threshold is 30% of it, about 21dp of rightward drag.
                    val deltaMax = 70.dp.toPx()
                    var cumulato = 0f
                    // cumulato keeps the raw sum of deltas, so dragging past 70dp and back still
                    // counts from the true total, while only the shown offset is clamped to
                    // 0..deltaMax; leftward drags never move the row.
                    detectHorizontalDragGestures(
                        onDragStart = { cumulato = 0f },
                        onDragCancel = { offX.value = 0f },
                        onDragEnd = {
                            if (cumulato > deltaMax * 0.3f) rispostaA.value = riga
                            offX.value = 0f
                        },
                    ) { _, d -> cumulato = (cumulato + d); offX.value = cumulato.coerceIn(0f, deltaMax) }
                },
                horizontalArrangement = if (mia) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically) {
                // indicatore "rispondi" che si disvela con lo swipe a destra
                if (offX.value > 30f && !mia) {
                    Text(
                        "\u21a9",
                        color = TENUE,
                        fontSize = 18.sp,
                        modifier = Modifier.padding(end = 6.dp),
                    )
                }
                Column(
                    Modifier
                        .offset { IntOffset(offX.value.toInt(), 0) },
                    horizontalAlignment = if (mia) Alignment.End else Alignment.Start) {
                    // Photo wins over voice, voice over video, and plain text is the fallback, so
                    // a row carrying several media shows only the first.
                    if (riga.fotoFile.isNotEmpty()) {
                        Bolla(mia, riga,
                            lettoFinoA.value, adesso.value, {
                                Foto(riga, voce)
                            })
                    } else if (riga.voceFile.isNotEmpty()) {
                        Bolla(mia, riga,
                            lettoFinoA.value, adesso.value, {
                                Voce(mia, riga, voce)
                            })
                    } else if (riga.video) {
                        Bolla(mia, riga,
                            lettoFinoA.value, adesso.value, { Video(riga, mia, ambito, voce, casa) })
                    } else {
                        Bolla(mia, riga,
                            lettoFinoA.value, adesso.value, { Testo(riga, mia) })
                    }
                    // reazioni alla riga
                    if (riga.reazioni.isNotEmpty()) {
                        Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.Top) {
                            riga.reazioni.forEach { r ->
                                val lab = r.segno + (if (r.quanti > 1) " ${r.quanti}" else "")
                                Text(lab, fontSize = 13.sp,
                                    modifier = Modifier
                                        .padding(end = 4.dp)
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(if (r.mia) ORO_TENUE else CARTA)
                                        .border(1.dp, FILO, RoundedCornerShape(10.dp))
                                        .clickable {
                                            alternaReazione(riga, r, ambito, menuSu, voce, righe, lettoFinoA, nomeAltro)
                                        }
                                        .padding(horizontal = 6.dp, vertical = 2.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}
