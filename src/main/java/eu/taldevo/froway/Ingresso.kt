package eu.taldevo.froway

import android.content.Context
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject
import org.torproject.jni.TorService

/**
 * Da dove si entra in Tor: dal proprio nodo (Tor esce dal SOCKS di Porta sui
 * canali del nodo), da un ingresso FroWay (ponte webtunnel, sempre via Porta)
 * o direttamente. Le righe scelte vanno nel torrc prima che Tor parta, e a Tor
 * acceso si cambiano al volo con Cipolla.riconfigura.
 */
object Ingresso {
    private const val TAG = "FroWay"
    private const val PREF = "froway_ingresso"

    enum class Modo(val nome: String) {
        NODO("casa, col tuo nodo"), NOSTRO("un ingresso FroWay"), DIRETTO("qui, direttamente")
    }

    /** Il modo delle righe date a Tor per ultime. */
    @Volatile var modo = Modo.DIRETTO; private set
    private val riprovo = AtomicBoolean(false)

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun nodo(ctx: Context): NodoRete.Abbinamento? =
        runCatching { NodoRete.Abbinamento.da(JSONObject(prefs(ctx).getString("nodo", null)!!)) }.getOrNull()

    /** Il modo scelto: senza una scelta, il nodo se c'è, altrimenti diretto. */
    fun scelto(ctx: Context): Modo =
        runCatching { Modo.valueOf(prefs(ctx).getString("modo", null)!!) }.getOrNull()
            ?.takeIf { it != Modo.NODO || nodo(ctx) != null }
            ?: if (nodo(ctx) != null) Modo.NODO else Modo.DIRETTO

    /** Prima di legare Tor: scrive nel torrc le righe dell'ingresso. Blocca. */
    fun prepara(ctx: Context) { scrivi(ctx) }

    private fun scrivi(ctx: Context): List<String> = righe(ctx).also { r ->
        runCatching { TorService.getTorrc(ctx).writeText(r.joinToString("\n", postfix = "\n")) }
            .onFailure { Log.w(TAG, "torrc non scritto", it) }
    }

    // Le righe del modo scelto; un ingresso FroWay che non risponde lascia entrare direttamente.
    private fun righe(ctx: Context): List<String> {
        val voluto = scelto(ctx)
        if (voluto == Modo.NODO) {
            Porta.avvia(); modo = Modo.NODO
            nodo(ctx)?.let { if (!Collegamento.assicura(ctx, it)) nodoCaduto(ctx) }
            return listOf("Socks5Proxy 127.0.0.1:${Porta.porta}")
        }
        val riga = if (voluto == Modo.NOSTRO) ingressi(ctx).firstOrNull { Porta.provaWebtunnel(it) } else null
        if (riga != null) {
            Porta.avvia(); modo = Modo.NOSTRO
            return listOf("UseBridges 1", "ClientTransportPlugin webtunnel socks5 127.0.0.1:${Porta.porta}", "Bridge $riga")
        }
        modo = Modo.DIRETTO
        return emptyList()
    }

    // Le righe dei ponti webtunnel, dalla risposta "cipolle" del deposito; l'ultima lista avuta resta.
    private fun ingressi(ctx: Context): List<String> {
        runCatching { Deposito.pronto(ctx); Deposito.cipolle().optJSONArray("ingressi") }.getOrNull()
            ?.let { prefs(ctx).edit().putString("ingressi", it.toString()).apply() }
        val a = runCatching { JSONArray(prefs(ctx).getString("ingressi", "[]")) }.getOrDefault(JSONArray())
        return (0 until a.length()).map { a.optString(it) }.filter { it.startsWith("webtunnel ") }
    }

    // Riscrive il torrc e, se Tor è su, gli cambia l'ingresso al volo; il modo si vede subito.
    private fun applica(ctx: Context) {
        val app = ctx.applicationContext
        modo = scelto(app)
        Thread { Cipolla.riconfigura(scrivi(app)) }.start()
    }

    fun scegli(ctx: Context, m: Modo) {
        prefs(ctx).edit().putString("modo", m.name).apply()
        applica(ctx)
    }

    fun abbinaNodo(ctx: Context, ab: NodoRete.Abbinamento) {
        prefs(ctx).edit().putString("nodo", ab.json().toString()).putString("modo", Modo.NODO.name).apply()
        Collegamento.chiudi()
        applica(ctx)
    }

    fun togliNodo(ctx: Context) {
        prefs(ctx).edit().remove("nodo").remove("modo").apply()
        Collegamento.chiudi()
        applica(ctx)
    }

    /** Il collegamento col nodo è caduto: si riprova qualche volta, finché si entra dal nodo. */
    fun nodoCaduto(ctx: Context) {
        if (!riprovo.compareAndSet(false, true)) return
        val app = ctx.applicationContext
        Thread {
            try {
                for (volta in 1..5) {
                    Thread.sleep(15_000L)
                    val ab = nodo(app)
                    if (modo != Modo.NODO || ab == null || Collegamento.su) break
                    if (Collegamento.assicura(app, ab)) break
                }
            } finally { riprovo.set(false) }
        }.start()
    }
}
