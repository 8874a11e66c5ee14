package it.zaltalia.app

// Una reazione a un messaggio: il segno, quante volte c'è e se è anche mia.
data class Reazione(val segno: String, val quanti: Int, val mia: Boolean)
