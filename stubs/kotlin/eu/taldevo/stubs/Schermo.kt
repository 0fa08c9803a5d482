// HOST STAND-IN: what a person sees and touches on the screen, for the start command and the tests.
package eu.taldevo.stubs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.shadows.ShadowLooper

object Schermo {
    /** The visible texts of [v] and its children, in order: a field shows its hint. */
    fun testi(v: View): List<String> {
        if (v.visibility != View.VISIBLE) return emptyList()
        val qui = when (v) {
            is EditText -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotEmpty() } ?: v.hint?.toString())
            is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
            else -> emptyList()
        }
        return qui + if (v is ViewGroup) (0 until v.childCount).flatMap { testi(v.getChildAt(it)) } else emptyList()
    }

    fun testi(a: Activity): List<String> = testi(a.window.decorView)

    /** The first visible view whose text holds [testo]. */
    fun trova(v: View, testo: String): View? {
        if (v.visibility != View.VISIBLE) return null
        if (v is TextView && v.text?.toString()?.contains(testo) == true) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) trova(v.getChildAt(i), testo)?.let { return it }
        return null
    }

    /** Taps the view that shows [testo], or the nearest clickable view around it. */
    fun tocca(a: Activity, testo: String) {
        var v: View? = trova(a.window.decorView, testo) ?: error("«$testo» non è sullo schermo: ${testi(a)}")
        while (v != null && !v.isClickable) v = v.parent as? View
        checkNotNull(v) { "«$testo» non si tocca" }.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Lets the main looper run until [fatto], for 30 s at most: rounds are counted, since the clock is Robolectric's. */
    fun aspetta(cosa: String = "", fatto: () -> Boolean) {
        repeat(1000) { ShadowLooper.idleMainLooper(); if (fatto()) return; Thread.sleep(30) }
        error("non è successo in 30 s: $cosa")
    }

    /** Types [testo] into the field whose hint holds [suggerimento]. */
    fun scrivi(a: Activity, suggerimento: String, testo: String) {
        fun cerca(v: View): EditText? = when {
            v is EditText && v.hint?.toString()?.contains(suggerimento) == true -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { cerca(v.getChildAt(it)) }
            else -> null
        }
        (cerca(a.window.decorView) ?: error("nessun campo «$suggerimento»: ${testi(a)}")).setText(testo)
    }
}
