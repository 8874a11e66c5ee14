/*
 * A function that ignores the Voce it is given and always returns null.
 */
package it.zaltalia.app

val ElementoNullo: (Voce) -> Nothing? = { null }
