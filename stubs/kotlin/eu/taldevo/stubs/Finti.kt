// STAND-IN: starts every stand-in of stubs/ at once, for the start command and the tests, and
// installs the site engine's stand-in (stubs/presstatic.py) as a phone installs libpresstatic.so.
package eu.taldevo.stubs

import eu.taldevo.froway.SitoSegreto
import org.robolectric.RuntimeEnvironment
import java.io.File

object Finti {
    fun avvia() {
        // FileProvider keeps its roots per authority in a static cache, and Robolectric gives each
        // test a new data folder in the same JVM: a phone's folders never move, so the cache goes.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
        PortachiaviFinto.installa(); NomiFinti.installa()
        // The app's native library folder (Robolectric names none: lib/ beside its data) gets the
        // engine with its run bit. The engines that the last test left ran on folders that are gone:
        // a new app process has none.
        val info = RuntimeEnvironment.getApplication().applicationInfo
        info.nativeLibraryDir = info.nativeLibraryDir ?: File(info.dataDir, "lib").path
        File(info.nativeLibraryDir, "libpresstatic.so").apply { parentFile.mkdirs()
            File("stubs/presstatic.py").copyTo(this, true); setExecutable(true) }
        (SitoSegreto::class.java.getDeclaredField("accesi").apply { isAccessible = true }.get(SitoSegreto) as Map<*, *>)
            .keys.toList().forEach { SitoSegreto.ferma(it as String) }
        Server.avvia()
        SowayFinto.avvia(); AgenziaFinta.avvia(); SomnioFinto.avvia()
        SpazioFinto.avvia(); TelefoniFinti.avvia(); ChatFinta.avvia(); SpazioFeedFinto.avvia()
        DepositoFinto.avvia(); StanzeFinte.avvia(); CanaliFinti.avvia(); CampanelliFinti.avvia(); SitiFinti.avvia()
        AggiornamentiFinti.avvia(); DriveFinto.avvia(); CatenaFinta.avvia(); EuroOfficeFinto.avvia()
        FeedFinti.avvia(); KarakeepFinto.avvia(); AiFinta.avvia(); RubricaFinta.avvia(); LavoriFinti.avvia(); CasaFinta.avvia()
    }
}
