package it.zaltalia.app

/** La velocità della lettura vocale: prossima() passa al valore seguente della scala. */
object VelocitaVocale {
    val scala = listOf(1.0f, 1.5f, 2.0f, 2.5f, 3.0f)
    @Volatile var scelta: Float = 1.0f
    /**
     * Wraps cyclically: 3.0 goes back to 1.0; a value outside the scale gives index -1, so 1.0.
     */
    fun prossima(): Float { scelta = scala[(scala.indexOf(scelta) + 1) % scala.size]; return scelta }
}
