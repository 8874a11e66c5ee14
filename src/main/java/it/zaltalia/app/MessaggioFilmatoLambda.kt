package it.zaltalia.app

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/** Riga del filmato allegato: al tocco lo scarica e lo apre. */
@Composable
internal fun Video(
    riga: Riga,
    mia: Boolean,
    ambito: CoroutineScope,
    voce: Voce,
    casa: ChatNativa,
) {
    val id = riga.id
    // The remembered state is keyed on the row id: when the id changes, a new state
    // starting at false replaces the old one.
    // A fresh state is made on first composition too, when nothing has been remembered
    // yet.
    val prendo = remember(id) { mutableStateOf(false) }
    // While a download is running, the label shows progress and the click is disabled; it
    // becomes active again when the coroutine resets the state.
    Text(
        text = (if (prendo.leggi()) "🎬 Scarico…" else "🎬 Filmato — tocca per guardarlo"),
        color = (if (mia) Color.White else INCHIOSTRO),
        fontSize = 15.sp,
        modifier =
            Modifier.clickable(
                enabled = !prendo.leggi(),
                onClick =
                    ScaricaClickLambda(
                        ambito,
                        prendo,
                        voce,
                        riga,
                        casa,
                    ),
            ),
    )
}

private fun MutableState<Boolean>.leggi(): Boolean = this.value

internal object MessaggioFilmatoLambda {
    fun impostaScarico(
        stato: MutableState<Boolean>,
        `value`: Boolean,
    ) {
        stato.value = `value`
    }
}
