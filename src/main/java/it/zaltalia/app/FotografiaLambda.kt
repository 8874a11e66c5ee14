package it.zaltalia.app

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/** Riquadro della foto allegata. */
internal class FotografiaLambda(
    private val voce: Voce,
    private val r: Riga,
) : (Composer, Int) -> Unit {
    override fun invoke(
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // When the change bits show no change and the composer is skipping, the whole group is
        // skipped and the photo is not recomposed.
        if ((`$changed` and 0xb) == 2 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1004479605,
                    `$changed`,
                    -1,
                    "it.zaltalia.app.Conversazione.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatNativa.kt:1454)",
                )
            }
            // Passes the conversation number and the photo file of this message row.
            Fotografia(voce.numero, r.fotoFile, `$composer`, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
