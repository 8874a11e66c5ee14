// Al posto del telefono che accende l'app (il comando d'avvio del README, non una prova): sotto
// Robolectric, col server finto di stubs/casa, due utenti di prova che si sono già scritti e la
// sessione del primo nel CookieManager (l'accesso fatto nella WebView), apre le due voci del
// launcher, MainActivity e ChatNativa, entra nella prima conversazione e stampa quello che ogni
// schermata mostra.
package avvio

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.core.app.ActivityScenario
import it.zaltalia.app.Banco
import it.zaltalia.app.ChatNativa
import it.zaltalia.app.MainActivity
import it.zaltalia.app.aspetta
import it.zaltalia.app.fotogrammi
import it.zaltalia.app.regolaCompose
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Avvio {
    @get:Rule val schermo = regolaCompose()

    private fun mostra(titolo: String) {
        schermo.fotogrammi()
        val testi = mutableListOf<String>()
        fun giro(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { testi += it.text }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { testi += "[$it]" }
            n.children.forEach { giro(it) }
        }
        giro(schermo.onRoot().fetchSemanticsNode())
        println("== $titolo ==\n" + testi.joinToString("\n") { "  $it" })
    }

    @Test fun accendi() {
        val banco = Banco()
        banco.scrivi(banco.lui, "390001", "Ciao Anna, ci vediamo domani?")
        banco.scrivi(banco.io, "390002", "Sì, alle nove al bar.")
        banco.scrivi(banco.lui, "390001", "Perfetto, a domani!")

        ActivityScenario.launch(MainActivity::class.java).onActivity {
            val sito = it.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
            println("== MainActivity ==\n  carica " + shadowOf(sito).lastLoadedUrl)
        }
        ActivityScenario.launch(ChatNativa::class.java)
        schermo.aspetta("Bruno Verdi")
        mostra("ChatNativa: le conversazioni")
        schermo.onNodeWithText("Bruno Verdi").performClick()
        schermo.aspetta("Perfetto, a domani!")
        mostra("ChatNativa: la conversazione con Bruno Verdi")
        banco.casa.ferma()
    }
}
