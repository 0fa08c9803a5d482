package eu.taldevo.froway

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject

/**
 * I canali: creazione, ingresso con un invito, lettura delle voci e avvisi delle novita'.
 */
object Canali {

    /** Un canale: nome, da quale sito viene, le novita' da leggere e l'eventuale guasto. */
    data class Canale(
        val id: Int, val nome: String, val sito: String, val mio: Boolean,
        val membro: Boolean, val silenzioso: Boolean, val invito: String,
        val membri: Int, val daLeggere: Int, val ultimoTitolo: String,
        val ultimoQuando: String, val guasto: String,
    ) {
        companion object {
            /**
             * Missing fields become "" or 0 or false. A missing "ultimo" gives an empty title and
             * time.
             */
            fun da(j: JSONObject) = Canale(
                j.optInt("id"), j.optString("nome"), j.optString("sito"),
                j.optBoolean("mio"), j.optBoolean("membro"), j.optBoolean("silenzioso"),
                j.optString("invito"), j.optInt("membri"), j.optInt("da_leggere"),
                j.optJSONObject("ultimo")?.optString("titolo") ?: "",
                j.optJSONObject("ultimo")?.optString("quando") ?: "",
                j.optString("guasto"),
            )
        }
    }

    /** Una voce del canale. */
    data class Voce(
        val id: Int, val titolo: String, val link: String, val riassunto: String,
        val quando: String,
    )

    /** Una categoria di un sito WordPress o una sezione di una sorgente RSS, con il suo feed. */
    data class Categoria(val id: String, val nome: String, val quanti: Int, val feed: String)

    /** Il sito scelto, il suo tipo e le categorie che offre. */
    class Scelte(val sito: String, val tipo: String, val categorie: List<Categoria>)

    /** Una sorgente con le proprie sezioni. */
    class Fonte(val nome: String, val sito: String, val sezioni: List<Categoria>)

    /** Il risultato della ricerca fatta dal server. */
    class Ricerca(val parole: String, val sito: String, val feed: String, val titoli: List<String>)

    private const val PREF = "froway_canali"

    /** Il canale delle notifiche per i nuovi articoli. */
    private const val CANALE_AVVISI = "canali"

    /** L'id del canale aperto a schermo: per lui non si mandano notifiche. */
    @Volatile
    var inVista: Int = 0

    private fun preferences(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /** Le voci come arrivano dal server. */
    private fun voci(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }
        .map { Voce(it.optInt("id"), it.optString("titolo"), it.optString("link"), it.optString("riassunto"), it.optString("quando")) }

    /** Il messaggio di errore del server, o un messaggio generico. */
    private fun errore(r: JSONObject) = r.optString("errore").ifBlank { Lingua.t("Non riuscito.") }

    /** Dice in un baleno se ci sono canali, senza chiedere al server. */
    fun neHo(ctx: Context) = preferences(ctx).getInt("quanti", 0) > 0

    /** I canali nell'ordine stabilito dal server, e il loro conteggio per sapere neHo() senza chiedere. */
    fun miei(ctx: Context): List<Canale> {
        val r = Deposito.canale("miei", JSONObject())
        val a = r.optJSONArray("canali") ?: JSONArray()
        val lista = (0 until a.length()).map { Canale.da(a.getJSONObject(it)) }
        // The stored count lets neHo() answer without a server round trip.
        if (r.optBoolean("ok")) preferences(ctx).edit().putInt("quanti", lista.size).apply()
        return lista
    }

    /** Le sezioni di un sito WordPress o le sorgenti RSS del sito, dal server. */
    fun categorie(sito: String): Pair<Scelte?, String> {
        val r = Deposito.canale("categorie", JSONObject().put("sito", sito))
        // The message is the server's own error, or a generic one when it sends none.
        if (!r.optBoolean("ok")) return null to errore(r)
        val a = r.optJSONArray("categorie") ?: JSONArray()
        return Scelte(
            r.optString("sito"),
            r.optString("tipo"),
            (0 until a.length()).map { a.getJSONObject(it) }
                .map { Categoria(it.optString("id"), it.optString("nome"), it.optInt("quanti"), it.optString("feed")) },
        ) to ""
    }

    /** Crea un canale con le categorie scelte, oppure con tutte quelle del sito. */
    fun creaInsieme(ctx: Context, scelte: Scelte, categorie: List<Categoria>, nome: String, tutte: Boolean = false): Pair<Canale?, String> {
        val b = JSONObject().put("sito", scelte.sito).put("nome", nome)
        // WordPress sites are sent category ids and the "tutte" flag. Other sources send feed
        // addresses and names as two lists that pair up by position.
        if (scelte.tipo == "wp") {
            b.put("tipo", "wp").put("tutte", tutte)
                .put("categorie", JSONArray(categorie.map { it.id }))
        } else {
            b.put("tipo", "feed")
                .put("feeds", JSONArray(categorie.map { it.feed }))
                .put("nomi", JSONArray(categorie.map { it.nome }))
        }
        val r = Deposito.canale("crea", b)
        if (!r.optBoolean("ok")) return null to errore(r)
        // The local count is only incremented here. The next miei() replaces it with the real size
        // of the list.
        preferences(ctx).edit().putInt("quanti", preferences(ctx).getInt("quanti", 0) + 1).apply()
        return Canale.da(r.getJSONObject("canale")) to ""
    }

    /** Le sorgenti proposte dal server e, se c'e', il risultato della ricerca. */
    fun fonti(cerca: String = "", lingua: String = "it"): Triple<List<Fonte>, Ricerca?, String> {
        val r = Deposito.canale("fonti", JSONObject().put("cerca", cerca).put("lingua", lingua))
        if (!r.optBoolean("ok")) return Triple(emptyList(), null, errore(r))
        val a = r.optJSONArray("fonti") ?: JSONArray()
        val fonti = (0 until a.length()).map { a.getJSONObject(it) }.map { f ->
            val sezioni = f.optJSONArray("sezioni") ?: JSONArray()
            // Sections of a source carry only name and feed, so their id is empty and their count
            // is zero.
            Fonte(
                f.optString("nome"), f.optString("sito"),
                (0 until sezioni.length()).map { sezioni.getJSONObject(it) }
                    .map { s -> Categoria("", s.optString("nome"), 0, s.optString("feed")) },
            )
        }
        // Null when the server sends no search result, for example when nothing was searched.
        val ricerca = r.optJSONObject("ricerca")?.let { x ->
            val t = x.optJSONArray("titoli") ?: JSONArray()
            Ricerca(
                x.optString("nome"), x.optString("sito"), x.optString("feed"),
                (0 until t.length()).map { t.optString(it) },
            )
        }
        return Triple(fonti, ricerca, "")
    }

    /** Crea un canale con una sola categoria del sito scelto. */
    fun crea(ctx: Context, scelte: Scelte, categoria: Categoria, nome: String): Pair<Canale?, String> {
        // Unlike creaInsieme, this sends the type unchanged, along with both the id and the feed
        // of the one category.
        val r = Deposito.canale("crea", JSONObject().put("sito", scelte.sito).put("nome", nome)
            .put("tipo", scelte.tipo).put("categoria", categoria.id).put("feed", categoria.feed))
        if (!r.optBoolean("ok")) return null to errore(r)
        preferences(ctx).edit().putInt("quanti", preferences(ctx).getInt("quanti", 0) + 1).apply()
        return Canale.da(r.getJSONObject("canale")) to ""
    }

    /** Legge come si presenta un canale con un gettone di invito, senza entrarci ancora. */
    fun anteprima(gettone: String): Triple<Canale?, List<Voce>, String> {
        val r = Deposito.canale("anteprima", JSONObject().put("gettone", gettone))
        if (!r.optBoolean("ok")) return Triple(null, emptyList(), errore(r))
        return Triple(Canale.da(r.getJSONObject("canale")), voci(r.optJSONArray("voci")), "")
    }

    /** Entra in un canale con un gettone di invito. */
    fun entra(ctx: Context, gettone: String): Pair<Canale?, String> {
        val r = Deposito.canale("entra", JSONObject().put("gettone", gettone))
        if (!r.optBoolean("ok")) return null to errore(r)
        preferences(ctx).edit().putInt("quanti", preferences(ctx).getInt("quanti", 0) + 1).apply()
        return Canale.da(r.getJSONObject("canale")) to ""
    }

    /** Un canale e le sue voci presentati tutti insieme, come li vuole la scheda. */
    fun leggi(id: Int): Pair<Canale?, List<Voce>> {
        val r = Deposito.canale("voci", JSONObject().put("id", id))
        // On failure the screen gets no channel and no items, without the server's message.
        if (!r.optBoolean("ok")) return null to emptyList()
        return Canale.da(r.getJSONObject("canale")) to voci(r.optJSONArray("voci"))
    }

    /**
     * Only the server's ok flag is returned, without an error message.
     */
    fun silenzia(id: Int, si: Boolean): Boolean =
        Deposito.canale("silenzia", JSONObject().put("id", id).put("si", si)).optBoolean("ok")

    /** Esce dal canale, o lo elimina se e' vostro. */
    fun lascia(canale: Canale): String {
        // The owner deletes the channel for everyone, while a member only leaves it.
        val cosa = if (canale.mio) "elimina" else "esci"
        val r = Deposito.canale(cosa, JSONObject().put("id", canale.id))
        return if (r.optBoolean("ok")) "" else errore(r)
    }

    /** Il gettone preso dal fondo del link di un invito, o niente se non c'e'. */
    fun gettoneDi(indirizzo: Uri?): String = indirizzo?.lastPathSegment ?: ""

    /** Chiede al server le voci nuove dei canali seguiti e le mostra come notifiche; torna quante sono. */
    fun avvisaNovita(ctx: Context): Int {
        // Without channels known locally, the server is not asked at all.
        if (!neHo(ctx)) return 0
        if (!Deposito.pronto(ctx)) return 0
        // A failed request is logged and treated as no news, so a missing server never raises from
        // here.
        val a = runCatching { Deposito.canale("novita", JSONObject()).optJSONArray("novita") }
            .onFailure { Log.w("FroWay", "novita' dei canali non lette", it) }.getOrNull()
            ?: return 0
        if (a.length() == 0) return 0
        // Without the permission the count is still returned, so callers see the news even though
        // nothing is shown.
        if (Build.VERSION.SDK_INT >= 33 && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Senza il permesso non si mostrano notifiche: le voci restano nei canali.
            return a.length()
        }
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists only updates its name and description, so calling
        // this every time is harmless.
        nm.createNotificationChannel(
            NotificationChannel(CANALE_AVVISI, Lingua.t("Canali"), NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = "Quando esce un articolo in un canale che segui" },
        )
        for (i in 0 until a.length()) {
            val v = a.getJSONObject(i)
            val canale = v.optInt("canale")
            // Il canale aperto a schermo non ha bisogno di notifica.
            if (canale == inVista) continue
            // The request code matches the notification id. Intents that differ only in extras
            // count as equal, so each channel needs its own code, or they would share one
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras.
            val aperta = PendingIntent.getActivity(
                ctx, 700_000 + canale, Intent(ctx, CanaleActivity::class.java)
                    .putExtra("id", canale)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // One notification per channel: the id is 700000 plus the channel id, so a newer
            // article replaces the previous notice of the same channel. togliAvviso cancels with
            // the same offset.
            nm.notify(700_000 + canale, NotificationCompat.Builder(ctx, CANALE_AVVISI)
                .setSmallIcon(R.drawable.ic_canale)
                .setColor(ContextCompat.getColor(ctx, R.color.froway_oro))
                .setContentTitle(v.optString("canale_nome"))
                .setContentText(v.optString("titolo"))
                .setStyle(NotificationCompat.BigTextStyle().bigText(v.optString("titolo")))
                .setContentIntent(aperta)
                .setAutoCancel(true)
                .build())
        }
        // The count includes the items skipped because their channel is on screen.
        return a.length()
    }

    /** Toglie la notifica di un canale. */
    fun togliAvviso(ctx: Context, id: Int) {
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(700_000 + id)
    }

    /** Dimentica i dati locali dei canali. */
    fun svuota(ctx: Context) { preferences(ctx).edit().clear().apply() }
}
