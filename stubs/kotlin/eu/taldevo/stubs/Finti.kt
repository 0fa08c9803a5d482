// STAND-IN: starts every stand-in of stubs/ at once, for the start command and the tests.
package eu.taldevo.stubs

object Finti {
    fun avvia() {
        // FileProvider keeps its roots per authority in a static cache, and Robolectric gives each
        // test a new data folder in the same JVM: a phone's folders never move, so the cache goes.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
        PortachiaviFinto.installa(); NomiFinti.installa()
        Server.avvia()
        SowayFinto.avvia(); AgenziaFinta.avvia(); SomnioFinto.avvia()
        SpazioFinto.avvia(); TelefoniFinti.avvia(); ChatFinta.avvia(); SpazioFeedFinto.avvia()
        DepositoFinto.avvia(); StanzeFinte.avvia(); CanaliFinti.avvia(); CampanelliFinti.avvia(); SitiFinti.avvia()
        AggiornamentiFinti.avvia(); DriveFinto.avvia(); CatenaFinta.avvia(); EuroOfficeFinto.avvia()
        FeedFinti.avvia(); KarakeepFinto.avvia(); AiFinta.avvia(); RubricaFinta.avvia(); LavoriFinti.avvia(); CasaFinta.avvia()
    }
}
