package eu.taldevo.froway

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

/**
 * Il nodo di ingresso: un dispositivo senza account che fa entrare in Tor i
 * telefoni abbinati, per le stanze segrete. Si abbina un telefono con un QR.
 * Tiene gli abbinamenti, i limiti e il conto del traffico di oggi.
 */
object Nodo {
  private const val PREF = "froway_nodo"
  const val TELEFONI = 3
  const val TETTO_MB = 2048 // al giorno

  private fun prefs(ctx: Context): SharedPreferences =
    ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

  fun acceso(ctx: Context): Boolean = prefs(ctx).getBoolean("acceso", false)

  /**
   * Unreadable or corrupt stored JSON gives an empty list instead of an exception.
   */
  fun abbinamenti(ctx: Context): List<NodoRete.Abbinamento> = runCatching {
    val a = JSONArray(prefs(ctx).getString("abbinamenti", "[]"))
    (0 until a.length()).map { NodoRete.Abbinamento.da(a.getJSONObject(it)) }
  }.getOrDefault(emptyList())

  private fun salva(ctx: Context, l: List<NodoRete.Abbinamento>) {
    prefs(ctx).edit().putString("abbinamenti", JSONArray(l.map { it.json() }).toString()).apply()
  }

  fun tettoMb(ctx: Context) = prefs(ctx).getInt("tetto_mb", TETTO_MB)
  fun telefoniMax(ctx: Context) = prefs(ctx).getInt("telefoni", TELEFONI)

  fun imposta(ctx: Context, tettoMb: Int, telefoni: Int) {
    // Values are clamped: for example 99999 MB is stored as 50000, and 0 phones as 1.
    prefs(ctx).edit().putInt("tetto_mb", tettoMb.coerceIn(100, 50000))
      .putInt("telefoni", telefoni.coerceIn(1, 8)).apply()
  }

  /** Abbina un telefono nuovo. Restituisce l'abbinamento o null se non c'è posto. */
  fun abbina(ctx: Context): NodoRete.Abbinamento? {
    val attuali = abbinamenti(ctx)
    if (attuali.size >= telefoniMax(ctx)) return null
    // The first free "Telefono N" from 1 to 9 is used. The limit is at most 8 and size is below it
    // here, so at most 7 names are taken and a free one always exists. A "Prova" entry counts
    // toward the limit but holds no slot.
    val casella = (1..9).first { "Telefono $it" !in attuali.map { a -> a.nome }.toSet() }
    val nuovo = NodoRete.nuovo("Telefono $casella")
    salva(ctx, attuali + nuovo)
    prefs(ctx).edit().putBoolean("prova", false).apply()
    return nuovo
  }

  fun togli(ctx: Context, casella: String) {
    salva(ctx, abbinamenti(ctx).filterNot { it.casella == casella })
    ServizioNodo.chiudiTelefono(casella)
  }

  fun accendi(ctx: Context) {
    prefs(ctx).edit().putBoolean("acceso", true).apply()
    ServizioNodo.avvia(ctx)
  }

  fun spegni(ctx: Context) {
    prefs(ctx).edit().putBoolean("acceso", false).putBoolean("prova", false).apply()
    runCatching { ctx.stopService(Intent(ctx, ServizioNodo::class.java)) }
  }

  /**
   * Se sul dispositivo si entra con un account, non può fare da nodo:
   * si spegne e si cancella tutto.
   */
  fun distruggi(ctx: Context) {
    // If nothing was ever stored there is nothing to clear, so this returns early.
    if (!prefs(ctx).contains("acceso") && abbinamenti(ctx).isEmpty()) return
    spegni(ctx)
    // commit() writes synchronously, so the cleared state is on disk before the log line.
    prefs(ctx).edit().clear().commit()
    Log.i("FroWay", "nodo: finito, si e' entrati con un account")
  }

  /**
   * Prova il nodo su questo stesso dispositivo: un solo abbinamento "Prova"
   * al posto degli altri, e il nodo si accende.
   */
  fun provaSuQuesto(ctx: Context): NodoRete.Abbinamento {
    val nuovo = NodoRete.nuovo("Prova")
    // This replaces every existing pairing with the single test one.
    prefs(ctx).edit()
      .putBoolean("prova", true)
      .putString("abbinamenti", JSONArray(listOf(nuovo.json())).toString())
      .apply()
    accendi(ctx)
    return nuovo
  }

  fun inProva(ctx: Context) = prefs(ctx).getBoolean("prova", false)

  /** Il dispositivo sta caricando o è attaccato alla corrente? */
  fun inCarica(ctx: Context): Boolean {
    // Passing a null receiver only reads the sticky battery broadcast and registers nothing.
    val b = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
      ?: return false
    val stato = b.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1)
    return stato == android.os.BatteryManager.BATTERY_STATUS_CHARGING ||
      stato == android.os.BatteryManager.BATTERY_STATUS_FULL ||
      b.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0) != 0
  }

  /** La rete attiva è Wi-Fi o Ethernet? */
  fun suWifi(ctx: Context): Boolean {
    val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
    val rete = cm.activeNetwork ?: return false
    val cap = cm.getNetworkCapabilities(rete) ?: return false
    return cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
      cap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
  }

  /**
   * Locale.ROOT keeps the date key in ASCII digits, whatever the device language.
   */
  private fun data(): String = SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(Date())

  private val oggi = AtomicLong(0)
  @Volatile private var giorno = ""
  @Volatile private var salvato = 0L

  fun traffico(ctx: Context): Long {
    val d = data()
    // On the first call of a new day, the stored count is reused only if it was saved under
    // today's date. Otherwise the counter restarts at 0.
    if (giorno != d) {
      giorno = d
      oggi.set(if (prefs(ctx).getString("giorno", "") == d) prefs(ctx).getLong("byte", 0) else 0)
    }
    return oggi.get()
  }

  fun conta(ctx: Context, n: Int) {
    traffico(ctx)
    val tot = oggi.addAndGet(n.toLong())
    val ora = System.currentTimeMillis()
    // The count is saved at most once every 30 s. Bytes counted since the last save are lost if
    // the process dies.
    if (ora - salvato > 30_000) {
      salvato = ora
      prefs(ctx).edit().putString("giorno", giorno).putLong("byte", tot).apply()
    }
  }

  /**
   * The limit is converted to Long before multiplying: 2048 MB is 2147483648 bytes, one more than
   * Int can hold.
   */
  fun oltreIlTetto(ctx: Context) = traffico(ctx) > tettoMb(ctx).toLong() * 1024 * 1024
}
