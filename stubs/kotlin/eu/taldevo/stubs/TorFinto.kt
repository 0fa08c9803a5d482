// STAND-IN helper for the Tor stand-in (org.torproject.jni.TorService): under Robolectric,
// bindService creates no service, so a run calls [lega] once and binding TorService then hands the
// app a stand-in Tor, as a phone would.
package eu.taldevo.stubs

import android.app.Application
import android.content.ComponentName
import org.robolectric.Robolectric
import org.robolectric.Shadows
import org.torproject.jni.TorService

object TorFinto {
    fun lega(app: Application): TorService {
        val tor = Robolectric.buildService(TorService::class.java).get()
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TorService::class.java), tor.LocalBinder())
        return tor
    }
}
