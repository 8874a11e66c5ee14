package it.zaltalia.app

// Tipo di contenuto dell'elemento alla posizione data.
class TipoElemento(private val contentType: (Voce) -> Any?, private val items: List<Voce>) :
    (Int) -> Any? {

    /**
     * Index must lie within items, else IndexOutOfBoundsException.
     */
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
