package eu.taldevo.froway

import android.content.Context

/**
 * Lo stato di ogni chat su questo telefono: fissata in alto, archiviata,
 * segnata da leggere, bloccata, silenziata. Sta in "froway_stato_chat",
 * che il backup porta con sé.
 */
object StatoChat {

    private const val MAX_FISSATE = 3

    private fun p(ctx: Context) = ctx.getSharedPreferences("froway_stato_chat", Context.MODE_PRIVATE)

    /** Quando è stata fissata; 0 = non fissata. */
    fun fissataIl(ctx: Context, id: String): Long = p(ctx).getLong("f|$id", 0L)

    /** Fissa o toglie dall'alto; falso se ce ne sono già tre. */
    @Synchronized
    fun fissa(ctx: Context, id: String, si: Boolean): Boolean {
        if (!si) { p(ctx).edit().remove("f|$id").apply(); return true }
        if (fissataIl(ctx, id) > 0L) return true
        val fissate = p(ctx).all.count { it.key.startsWith("f|") && ((it.value as? Long) ?: 0L) > 0L }
        if (fissate >= MAX_FISSATE) return false
        p(ctx).edit().putLong("f|$id", System.currentTimeMillis()).apply()
        return true
    }

    fun archiviata(ctx: Context, id: String): Boolean = p(ctx).getBoolean("a|$id", false)

    fun archivia(ctx: Context, id: String, si: Boolean) { metti(ctx, "a|$id", si) }

    fun daLeggere(ctx: Context, id: String): Boolean = p(ctx).getBoolean("d|$id", false)

    fun segnaDaLeggere(ctx: Context, id: String, si: Boolean) { metti(ctx, "d|$id", si) }

    fun bloccata(ctx: Context, id: String): Boolean = p(ctx).getBoolean("b|$id", false)

    fun blocca(ctx: Context, id: String, si: Boolean) { metti(ctx, "b|$id", si) }

    /** Silenziata adesso: fino a un'ora futura, o per sempre (Long.MAX_VALUE). */
    fun silenziata(ctx: Context, id: String): Boolean = p(ctx).getLong("s|$id", 0L) > System.currentTimeMillis()

    /** Silenzia fino a [finoA]; 0 toglie il silenzio. */
    fun silenzia(ctx: Context, id: String, finoA: Long) {
        if (finoA <= 0L) p(ctx).edit().remove("s|$id").apply()
        else p(ctx).edit().putLong("s|$id", finoA).apply()
    }

    /** La chat è stata eliminata: via tutti i suoi segni. */
    fun dimentica(ctx: Context, id: String) {
        val e = p(ctx).edit()
        for (k in listOf("f", "a", "d", "b", "s")) e.remove("$k|$id")
        e.apply()
    }

    private fun metti(ctx: Context, chiave: String, si: Boolean) {
        if (si) p(ctx).edit().putBoolean(chiave, true).apply() else p(ctx).edit().remove(chiave).apply()
    }
}
