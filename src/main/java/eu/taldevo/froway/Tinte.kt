package eu.taldevo.froway

import android.content.Context
import android.content.res.Configuration

/**
 * I colori con la loro pelle: chiari per il giorno, scuri per la notte.
 *
 * Niente interruttori: è Android, con la sua modalità notte, a dirmi quale
 * veste mettere.
 *
 * Si usa  val t = Tinte.del(ctx)  e poi t.fondo, t.testo, t.tasto, t.accento...
 */
class Tinte(scura: Boolean) {

    /**
     * The values are opaque ARGB. toInt() is needed because literals above 0x7FFFFFFF are Long.
     */
    val fondo = if (scura) 0xFF1F2023.toInt() else 0xFFE9EBEE.toInt()
    val tasto = if (scura) 0xFF3C3F44.toInt() else 0xFFFFFFFF.toInt()
    val speciale = if (scura) 0xFF2B2D31.toInt() else 0xFFC9CDD4.toInt()
    val premuto = if (scura) 0xFF5A5E65.toInt() else 0xFFB8BCC4.toInt()
    val testo = if (scura) 0xFFE8EAED.toInt() else 0xFF202124.toInt()
    val tenue = if (scura) 0xFF9AA0A6.toInt() else 0xFF5F6368.toInt()
    // l'azzurro, con la luminosità che regge nei due regimi
    val accento = if (scura) 0xFF8AB4F8.toInt() else 0xFF1A73E8.toInt()
    // il testo sopra ai tasti pieni azzurri
    val suAccento = if (!scura) 0xFFFFFFFF.toInt() else 0xFF202124.toInt()
    // il fondo delle bolle: bianche nel giorno, scure nella notte
    val bolla = if (scura) 0xFF4A4E55.toInt() else 0xFFFFFFFF.toInt()

    companion object {
        /** La notte Android (uiMode) è la mia notte. */
        fun del(ctx: Context): Tinte = Tinte(
            (ctx.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_NO
        )
    }
}
