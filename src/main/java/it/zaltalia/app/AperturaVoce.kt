/*
 * Binds one Voce to a callback, and invoking it runs the callback with that Voce.
 */
package it.zaltalia.app

internal class AperturaVoce(private val apri: (Voce) -> Unit, private val v: Voce) : () -> Unit {

    override fun invoke() {
        open()
    }

    private fun open() {
        apri(this.v)
    }
}
