package it.zaltalia.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/** Riquadro del vocale/audio allegato. */
internal class VocaleLambda(
    private val voce: Voce,
    private val r: Riga,
    private val mia: Boolean,
) : (Composer, Int) -> Unit {
    override fun invoke(
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // When nothing changed and recomposition can skip, the group is skipped without rebuilding
        // the audio box.
        if ((`$changed` and 0xb) == 2 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -396340158,
                    `$changed`,
                    -1,
                    "it.zaltalia.app.Conversazione.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatNativa.kt:1458)",
                )
            }
            // The value 64 is passed as the changed flags for this call, together with the
            // conversation number, the row and whether the message is mine.
            Vocale(voce.numero, r, mia, `$composer`, 64)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
