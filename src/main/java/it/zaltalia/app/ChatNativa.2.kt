package it.zaltalia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

// ─── l'elenco: silenzioso aggiorna da sé ───────────────────────────────────

@Composable
fun Elenco(apri: (Voce) -> Unit) {
    var voci by remember { mutableStateOf(Ricordo.voci.map { Voce(it) }) }
    var guaio by remember { mutableStateOf("") }

    // silenzioso: tira da solo, poi ogni pochi secondi, senza schermata intera
    LaunchedEffect(Unit) {
        while (true) {
            val r = withContext(Dispatchers.IO) { elencoR() }
            // Any failed reply or a null one keeps the list last shown; only a 200 replaces it,
            // and a missing "voci" array empties it.
            if (r != null && r.codice == 200) {
                guaio = ""
                val lista = r.corpo.optJSONArray("voci")?.let { a ->
                    (0 until a.length()).map { a.getJSONObject(it) }
                } ?: emptyList<JSONObject>()
                // The fresh list is written to Ricordo before the screen state, so the next
                // opening of this screen starts from the last good list.
                Ricordo.voci = lista
                voci = lista.map { Voce(it) }
            } else {
                // A null reply means nothing came back, so the fixed network message is shown;
                // otherwise it is the server's "errore" text.
                guaio = r?.corpo?.optString("errore") ?: "La rete non risponde."
            }
            // The loop runs every three seconds for as long as this screen is in composition;
            // leaving it cancels the effect and stops polling.
            delay(3000)
        }
    }

    var aperto by remember { mutableStateOf("") } // per qualcuno non in agenda: il cellulare, e si apre la chat
    Column(Modifier.fillMaxSize().background(SFONDO)) {
        Row(Modifier.fillMaxWidth().background(NOTTE).padding(horizontal = 18.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            ScrittaZaltalia()
        }
        // scrivere direttamente a un cellulare: basta la sua stampa e si entra nella chat
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.weight(1f).clip(RoundedCornerShape(999.dp)).background(CARTA).padding(start = 18.dp, top = 5.dp, end = 5.dp, bottom = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    BasicTextField(aperto, { aperto = it }, modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(color = INCHIOSTRO, fontSize = 16.sp))
                    if (aperto.isEmpty()) Text("Scrivi al cellulare: +39 333…", color = TENUE, fontSize = 16.sp, maxLines = 1)
                }
                Box(Modifier.size(40.dp).background(INCHIOSTRO, CircleShape).clickable {
                    // Only digits and '+' are kept, so spaces, dashes and brackets typed in the
                    // number are dropped; text with none of these opens nothing.
                    val c = aperto.filter { it.isDigit() || it == '+' }
                    // The box is cleared before opening, and the leading '+' is stripped, so "+39
                    // 333 1234" opens the chat keyed "393331234".
                    if (c.isNotEmpty()) { aperto = ""; apri(Voce(c.removePrefix("+"))) }
                }, contentAlignment = Alignment.Center) {
                    Icon(Icons.Filled.Send, "Apri", Modifier.size(18.dp), tint = Color.White)
                }
            }
        }
        if (guaio.isNotEmpty()) Text(guaio, Modifier.padding(horizontal = 16.dp), color = TENUE)
        LazyColumn(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(14.dp)).background(CARTA).border(1.dp, FILO, RoundedCornerShape(14.dp))
        ) {
            // Rows are keyed by numero, so two entries with the same number in one reply would
            // clash.
            items(voci, key = { it.numero }) { v ->
                Row(Modifier.fillMaxWidth().clickable { apri(v) }.padding(horizontal = 14.dp, vertical = 13.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(44.dp).clip(CircleShape).background(TENUE), contentAlignment = Alignment.Center) {
                        // With no logo the circle shows the first letter of nome, or stays empty
                        // when nome is empty.
                        if (v.logo.isEmpty()) Text(v.nome.take(1), color = Color.White, fontWeight = FontWeight.Medium)
                        else AsyncImage(model = v.logo, contentDescription = null, modifier = Modifier.size(44.dp), contentScale = ContentScale.Crop)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            (v.spedito?.takeIf { it != v.anteprima && it.isNotBlank() }?.let { "$it — non consegnato" } ?: v.anteprima), maxLines = 1,
                            color = when {
                                // The colour follows spedito being non-null, so a blank or
                                // matching unsent text still tints the preview.
                                v.spedito != null -> Color(0xFFAA4B2F)
                                else -> TENUE
                            }
                        )
                        Text(v.nome, color = INCHIOSTRO, fontWeight = FontWeight.Medium)
                    }
                }
            }
        }
    }
}
