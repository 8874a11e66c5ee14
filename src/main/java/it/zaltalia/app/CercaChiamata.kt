package it.zaltalia.app

import androidx.compose.runtime.MutableState

/**
 * Se il numero sta chiamando, prepara la risposta e restituisce la chiamata;
 * altrimenti, o se qualcosa fallisce, null.
 */
suspend fun cercaChiamata(numero: String, casa: SchermataSquillo, id: String, fase: MutableState<String>): ChiamataNativa? = try {
    // Reads the call state for this number; any network or parsing failure falls to the catch and
    // yields null.
    val risposta = Rete.leggi("/messaggi/$numero/chiamata")
    val offerta = risposta.corpo.optString("offerta")
    // Only a ringing call with a non-empty offer is answered; otherwise null.
    if (risposta.corpo.optString("stato") != "squilla" || offerta.isEmpty()) null
    else ChiamataNativa(casa, numero,
        diCosa = {
            if (it == "parla") fase.value = "parla"
            if (it.startsWith("chiusa")) {
                fase.value = "finita"
            }
        }).takeIf { it.preparaRisposta(id, offerta) }
} catch (_: Exception) {
    null
}
