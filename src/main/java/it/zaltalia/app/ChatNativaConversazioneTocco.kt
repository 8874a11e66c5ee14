/*
 * Listens for a long press on a message row and opens its menu by storing the row in menuSu; no
 * other tap kind has a handler.
 */
package it.zaltalia.app

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.conversazioneTocco(r: Riga, menuSu: MutableState<Riga?>) {
    detectTapGestures(onLongPress = { menuSu.value = r })
}
