// HOST STAND-IN: the phone's launcher. Run by the README's start command under Robolectric: it
// starts the stand-in servers, resolves the app's MAIN/LAUNCHER activity from the manifest, starts
// it and prints what the screen shows. It creates nothing that the app creates itself.
package eu.taldevo.stubs

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class Avvio {
    @Test
    fun avvia() {
        Finti.avvia()
        val app = RuntimeEnvironment.getApplication()
        val lancio = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(lancio, 0).first().activityInfo
        lancio.setClassName(info.packageName, info.name)
        val attivita = Robolectric.buildActivity(Class.forName(info.name) as Class<android.app.Activity>, lancio)
            .setup().get()
        ShadowLooper.idleMainLooper()
        println("== ${info.name}")
        mostra(attivita.window.decorView, 0)
        Shadows.shadowOf(app).nextStartedActivity?.let { println("== poi si apre ${it.component?.className}") }
    }

    private fun mostra(v: View, livello: Int) {
        if (v.visibility != View.VISIBLE) return
        val rientro = "  ".repeat(livello)
        when (v) {
            is EditText -> println("$rientro[campo] ${v.hint ?: ""}${if (v.text.isNotEmpty()) " = " + v.text else ""}")
            is Button -> println("$rientro[bottone] ${v.text}")
            is TextView -> if (v.text.isNotBlank()) println("$rientro${v.text}")
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) mostra(v.getChildAt(i), livello + 1)
    }
}
