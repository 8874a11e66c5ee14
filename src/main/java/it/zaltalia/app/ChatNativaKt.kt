package it.zaltalia.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Tavolozza del sito Ops!
private val INCHIOSTRO = Color(0xFF3C3C3B)
private val CELESTE = Color(0xFF0057FC)
private val SFONDO = Color(0xFFF2F3F5)
private val CARTA = Color(0xFFFFFFFF)
private val TENUE = Color(0xFF6B6B6A)
private val ROSSO = Color(0xFFD03B2F)
private val FILO = Color(0xFFE3E4E6)
private val NOTTE = Color(0xFF3C3C3B)
private val ORO = Color(0xFF0057FC)
private val ORO_TENUE = Color(0xFFBFD4FF)

// Tinte per le iniziali sugli avatar delle nuove conversazioni.
private val TINTE = listOf(
    Color(0xFF1F3A5F), Color(0xFF3C5A3A), Color(0xFF6B3F2A), Color(0xFF4A3A6B),
    Color(0xFF1F5459), Color(0xFF6B2F45), Color(0xFF4A4A2A), Color(0xFF2A4A6B),
)

// Parole "di riempimento" da saltare quando si compongono le iniziali di un gruppo.
private val PAROLE_MUTE = setOf(
    "srl", "spa", "snc", "sas", "srls", "sc", "ss", "di", "e", "&", "società", "societa",
)

// Emoji selezionabili.
private val SEGNI = listOf(
    "\ud83d\udc4d", "\u2764\ufe0f", "\ud83d\ude02", "\ud83d\ude2e", "\ud83d\ude22", "\ud83d\ude4f", "\ud83e\udd26",
)

// L'impronta visiva di una nuova conversazione: stessa chiave → stessa tinta, sempre.
private fun tinta(chiave: String): Color {
    // The tint depends only on the sum of the character codes, so keys that are anagrams of each
    // other get the same tint. An empty key counts as "?" (code 63), which picks index 63 % 8 = 7.
    val indice = (chiave.ifEmpty { "?" }.sumOf { it.code }) % TINTE.size
    return TINTE[indice]
}

// Le iniziali di un nome: le prime lettere delle prime due parole significative.
private fun iniziali(nome: String): String {
    // Splitting on spaces, dashes and dots and then stripping non-alphanumerics keeps "Rossi
    // S.r.l." from giving an "S" initial. "S", "r" and "l" each become a word, but none is in the
    // skip list, so they still count once the first word is taken.
    val parole = nome.split(" ", "—", "-", ".").map { p ->
        p.filter { it.isLetterOrDigit() }
    }.filter { it.isNotEmpty() && it.lowercase() !in PAROLE_MUTE }
    // Only the first two surviving words are used, so "Mario Rossi srl" gives "MR". When every
    // word is filtered out the result is "?", never an empty string.
    return parole.take(2).map { it.first().uppercaseChar() }.joinToString("").ifEmpty { "?" }
}

// Etichetta del momento: "Oggi 08:48", "Ieri 08:48" oppure la data "31/07/26".
private fun etichettaTempo(istante: Double): String {
    // The instant is in seconds as a Double, and zero or negative means "no time": it yields an
    // empty label, not 01/01/70.
    if (istante <= 0) return ""
    val t = java.util.Calendar.getInstance().apply { timeInMillis = (istante * 1000).toLong() }
    val ore = "%02d:%02d".format(t.get(java.util.Calendar.HOUR_OF_DAY), t.get(java.util.Calendar.MINUTE))
    val oggi = java.util.Calendar.getInstance()
    // Yesterday is worked out as a day-of-year subtraction on the current calendar, so it stays
    // correct across month and year boundaries.
    val ieri = java.util.Calendar.getInstance().apply { add(java.util.Calendar.DAY_OF_YEAR, -1) }
    return when {
        stessoGiorno(t, oggi) -> "Oggi $ore"
        stessoGiorno(t, ieri) -> "Ieri $ore"
        else -> "%02d/%02d/%02d".format(
            t.get(java.util.Calendar.DAY_OF_MONTH),
            t.get(java.util.Calendar.MONTH) + 1,
            t.get(java.util.Calendar.YEAR) % 100,
        )
    }
}

/**
 * Both year and day of year must match. Day of year alone would treat the same date in different
 * years as the same day.
 */
private fun stessoGiorno(a: java.util.Calendar, b: java.util.Calendar): Boolean =
    a.get(java.util.Calendar.YEAR) == b.get(java.util.Calendar.YEAR) &&
        a.get(java.util.Calendar.DAY_OF_YEAR) == b.get(java.util.Calendar.DAY_OF_YEAR)

// Solo l'ora, per l'interno di una chat.
private fun soloOra(istante: Double): String {
    // The same "no time" rule as in the chat list applies here: a non-positive instant shows
    // nothing.
    if (istante <= 0) return ""
    val t = java.util.Calendar.getInstance().apply { timeInMillis = (istante * 1000).toLong() }
    return "%02d:%02d".format(t.get(java.util.Calendar.HOUR_OF_DAY), t.get(java.util.Calendar.MINUTE))
}

// Il marchio "Ops!" del sito, come immagine.
@Composable
private fun ScrittaZaltalia() {
    Image(
        painter = painterResource(R.drawable.marchio_ops),
        contentDescription = "Ops!",
        modifier = Modifier.heightIn(max = 26.dp),
    )
}

@Composable
private fun Schermate(nativa: ChatNativa) {
    // Aperta sola alla volta: il thread la riempie, a null si torna all'elenco.
    var aperto: Voce? by remember { mutableStateOf<Voce?>(null) }

    MaterialTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = SFONDO) {
        Column(modifier = Modifier.fillMaxSize()) {

            // Intestazione: bianca, il logo Ops! come sul sito.
            Row(
                modifier = Modifier.fillMaxWidth().background(CARTA)
                    .padding(start = 14.dp, end = 16.dp, top = 12.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back link only appears inside a thread. Setting aperto to null is the single
                // way back to the list.
                if (aperto != null) {
                    Text(
                        "‹ Chat", fontSize = 15.sp, color = CELESTE, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable { aperto = null },
                    )
                } else {
                    ScrittaZaltalia()
                }
            }
            HorizontalDivider(thickness = 1.dp, color = FILO)

            // The weight gives the list or thread all the height left after the header and the
            // divider.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The nullable value is captured once in sel, so the branch and the thread screen
                // both see the same conversation during this composition.
                aperto.let { sel ->
                    if (sel != null) ThreadSchermo(nativa, sel)
                    else ListaSchermo(nativa) { aperto = it }
                }
            }
        }
        }
    }
}
