package it.zaltalia.app

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/** Riga del filmato allegato: al tocco lo scarica e lo apre. */
internal class MessaggioFilmatoLambda(
    private val riga: Riga,
    private val mia: Boolean,
    private val ambito: CoroutineScope,
    private val voce: Voce,
    private val casa: ChatNativa,
) : (Composer, Int) -> Unit {
    override fun invoke(
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        if ((`$changed` and 0xb) == 2 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -128795261,
                    `$changed`,
                    -1,
                    "it.zaltalia.app.Conversazione.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatNativa.kt:1461)",
                )
            }
            val id = riga.id
            // The remembered state is keyed on the row id: when the id changes, a new state
            // starting at false replaces the old one.
            `$composer`.startReplaceableGroup(-1423139995)
            val cambiato = `$composer`.changed(id)
            var ricordato = `$composer`.rememberedValue()
            // A fresh state is made on first composition too, when nothing has been remembered
            // yet.
            if (cambiato || ricordato === Composer.Empty) {
                ricordato = mutableStateOf(false)
                `$composer`.updateRememberedValue(ricordato)
            }
            @Suppress("UNCHECKED_CAST")
            val prendo: MutableState<Boolean> = ricordato as MutableState<Boolean>
            `$composer`.endReplaceableGroup()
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
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    companion object {
        private fun MutableState<Boolean>.leggi(): Boolean = this.value

        fun impostaScarico(
            stato: MutableState<Boolean>,
            `value`: Boolean,
        ) {
            stato.value = `value`
        }
    }
}
