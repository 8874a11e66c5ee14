/*
 * Maps an index to its Voce's key, and a bad index throws IndexOutOfBoundsException.
 */
package it.zaltalia.app

class ChiaveElemento(private val key: (Voce) -> Any, private val items: List<Voce>) :
    (Int) -> Any {

    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
