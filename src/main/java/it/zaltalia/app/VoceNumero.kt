/*
 * A function reference that reads each Voce's numero and returns it as Any.
 */
package it.zaltalia.app

internal val VoceNumero: (Voce) -> Any = Voce::numero
