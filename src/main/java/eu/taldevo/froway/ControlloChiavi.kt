package eu.taldevo.froway

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log

import eu.taldevo.chat.ChiaviDispositivo

import kotlin.text.Charsets

import org.json.JSONObject

/**
 * Il controllo delle chiavi via Tor.
 *
 * Confronta le chiavi che il deposito mostra via Tor con quelle note:
 * le proprie (quelle che il deposito mostra agli altri per questo
 * telefono) e quelle di alcuni contatti, che si confrontano anche con la
 * risposta del canale normale ([Deposito.sigilli]). Se non tornano,
 * segna il contatto e avvisa con una notifica.
 */
object ControlloChiavi {

  private const val TAG = "FroWay"
  private const val PREF = "froway_controllo_chiavi"
  private const val CANALE = "chiavi"
  private const val GIORNO = 86_400_000L

  /** Quanti contatti si controllano a ogni giro. */
  private const val PER_GIRO = 6

  const val DIVERSE = "Il deposito mostra chiavi diverse a seconda di chi chiede"

  /**
   * Set before the thread starts and cleared in its finally, so a failed round never blocks later
   * ones.
   */
  @Volatile private var inCorso = false

  private fun p(c: Context): SharedPreferences =
    c.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

  /**
   * Fa partire un giro in sottofondo se è il momento: con la cipolla
   * pronta basta un giorno dall'ultimo giro; senza, ne servono sette e
   * una rete non a consumo. Mai due giri in parallelo.
   */
  fun forse(ctx: Context) {
    val app = ctx.applicationContext
    if (inCorso) return
    if (!puo(app)) return
    val ultimo = p(app).getLong("ultimo", 0L)
    val adesso = System.currentTimeMillis()
    val cipolla = runCatching { Cipolla.pronto() }.getOrDefault(false)
    val soglia = if (cipolla) GIORNO else 7 * GIORNO
    // With Tor ready a round runs at most once a day, otherwise once a week; with no saved
    // "ultimo" (0) the first call always passes.
    if (adesso - ultimo <= soglia) return
    // Without Tor the round also needs an active unmetered network.
    if (!cipolla && !reteLibera(app)) return
    inCorso = true
    Thread {
      try {
        giro(app)
      } catch (e: Exception) {
        Log.w(TAG, "controllo delle chiavi non riuscito", e)
      } finally {
        inCorso = false
      }
    }.start()
  }

  /** Il controllo gira solo su un telefono che non fa da nodo e ha le sue chiavi. */
  private fun puo(ctx: Context): Boolean {
    val nodo = runCatching { Nodo.acceso(ctx) }.getOrDefault(false)
    return !nodo && runCatching { ChiaviDispositivo.esiste() }.getOrDefault(false)
  }

  /** Rete aperta e gratis: non si controllano chiavi al metro. */
  private fun reteLibera(ctx: Context): Boolean = runCatching {
    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as
      android.net.ConnectivityManager
    cm.activeNetwork != null && !cm.isActiveNetworkMetered
  }.getOrDefault(false)

  // ─────────────── il giro ───────────────

  /** Un giro di controllo, anche a mano: dice quante chiavi sono diverse.
   *  Con [pausa] si aspettano fra 5 e 40 secondi prima di ogni contatto. */
  fun giro(ctx: Context, pausa: Boolean = true): String {
    if (!puo(ctx)) return "Qui il controllo non gira (nodo, o telefono senza chiavi)."
    // Waits up to 180000 ms for Tor; on failure "ultimo" stays as it was, so the next call tries
    // again.
    if (!Cipolla.aspetta(ctx, 180_000)) {
      Log.i(TAG, "controllo delle chiavi: Tor non pronto, al prossimo giro")
      return "Tor non è pronto."
    }
    // Le mie: la risposta del deposito confrontata col telefono.
    val mioId = ChiaviDispositivo.id(ctx)
    // A failure here only turns into "errore", and the contacts are still checked.
    val mie = Lingua.t(runCatching { mie(ctx, mioId) }.getOrDefault("errore"))
    // I contatti: al massimo PER_GIRO, in ordine casuale, escluso questo telefono.
    val contatti = ChiaviV2.contattiNoti(ctx).filter { it != mioId }
    var fatti = 0
    var diverse = 0
    // At most PER_GIRO contacts per round; with fewer, all are checked.
    for (tel in contatti.shuffled().take(PER_GIRO)) {
      // With six contacts the pauses alone can last up to 240 s, all on the calling thread.
      if (pausa) Thread.sleep((5_000L..40_000L).random())
      // A contact whose check throws counts neither as done nor as different.
      runCatching {
        if (contatto(ctx, tel)) diverse++
        fatti++
      }.onFailure { Log.w(TAG, "controllo delle chiavi di un contatto non riuscito", it) }
    }
    // Saved even if every contact failed, so the next round waits the full interval.
    p(ctx).edit().putLong("ultimo", System.currentTimeMillis()).apply()
    val esito = "Le mie: $mie. Contatti controllati: $fatti, con chiavi diverse: $diverse."
    Log.i(TAG, "controllo delle chiavi: mie $mie, contatti $fatti, diversi $diverse")
    return esito
  }

  // ─────────────── le mie, sulla linea via Tor ───────────────

  /** Le chiavi che il deposito mostra via Tor per questo telefono,
   *  confrontate con le proprie. Alla prima differenza si segna soltanto;
   *  se si ripete al giro dopo, si avvisa. */
  private fun mie(ctx: Context, mioId: String): String {
    val r = daTor(ctx, mioId) ?: return "il deposito non ha risposto"
    if (!r.optBoolean("ok")) return "non ancora pubblicate"
    val braccio = Sigilli.miaIdentita(ctx)
    // Se la v2 è disponibile si confronta anche la sua impronta ed25519.
    val mioV2 = if (ChiaviV2.disponibile()) ChiaviV2.mieImpronta(ctx) else ""
    val daTor = r.optString("identita")
    val daTorV2 = r.optJSONObject("v2")?.optString("ed25519").orEmpty()
    // The ed25519 fingerprint counts only when this phone has a non-empty v2 one.
    if (daTor == braccio && (mioV2.isEmpty() || daTorV2 == mioV2)) {
      p(ctx).edit().remove("mie_diverse").apply()
      return "uguali"
    }
    // Prima differenza: si segna. Seconda di fila: allarme.
    if (p(ctx).getBoolean("mie_diverse", false)) {
      Log.w(TAG, "controllo delle chiavi: il deposito mostra agli altri chiavi che non sono le mie")
      allarme(ctx, "mie", Lingua.t("Il deposito mostra ai tuoi contatti chiavi che non sono quelle di questo telefono. Confronta il numero di sicurezza di persona prima di scrivere cose importanti."))
      return "DIVERSE"
    }
    p(ctx).edit().putBoolean("mie_diverse", true).apply()
    return "diverse (prima volta)"
  }

  // ─────────────── l'interrogazione su Tor ───────────────

  /** Le chiavi di [tel] chieste al deposito via Tor, con un nome di
   *  richiesta nuovo ogni volta; null se la risposta non è né ok né nessuno. */
  private fun daTor(ctx: Context, tel: String): org.json.JSONObject? {
    // A fresh random name on every call, so no two requests share one.
    val portante = "chiavi-" + java.util.UUID.randomUUID()
    val richiesta = org.json.JSONObject().put("di", tel)
      .toString().toByteArray(Charsets.UTF_8)
    val r = Cipolla.chiama(ctx, portante, "POST", "/s/api/chiavi", richiesta).json()
    // A "nessuno" answer is returned too, with ok false.
    return if (r.optBoolean("ok") || r.optBoolean("nessuno")) r else null
  }

  /** La traccia delle chiavi: identità|ed25519|curve25519. */
  private fun impronta(identita: String, v2: JSONObject?): String =
    identita + "|" +
      v2?.optString("ed25519").orEmpty() + "|" +
      v2?.optString("curve25519").orEmpty()

  // ─────────────── il contatto ───────────────

  /** Confronta chiavi viste sulle due strade; bandiera e allarme se
   *  cambiano. Torna true se questo controllo ha trovato chiavi diverse. */
  private fun contatto(ctx: Context, tel: String): Boolean {
    // Le chiavi già note del contatto: senza quelle non c'è nulla da confrontare.
    val libro = ChiaviV2.note(ctx, tel)
    val noi = if (libro != null) libro else return false
    // La risposta del deposito via Tor.
    val v2 = daTor(ctx, tel) ?: return false
    val giaTor = v2.optBoolean("ok")
    // When the answer is not ok, fuori is "", which never equals dentro (it always holds two "|"),
    // so unpublished keys go on to the confirmation.
    val fuori = if (giaTor) impronta(v2.optString("identita"), v2.optJSONObject("v2")) else ""
    // Same layout as impronta, so the two strings compare field by field.
    val dentro = "${noi.optString("identita")}|${noi.optString("ed25519")}|${noi.optString("curve25519")}"
    if (fuori == dentro) {
      p(ctx).edit().remove("diverse|$tel").apply()
      return false
    }
    // Le chiavi chieste di nuovo sul canale normale (sigillo v2): se
    // coincidono con quelle viste via Tor non c'è allarme.
    val conferma = runCatching {
      Deposito.sigilli("v2", org.json.JSONObject().put("di", tel))
    }.getOrNull() ?: return false
    val ancora = if (conferma.optBoolean("ok")) impronta(conferma.optString("identita"), conferma.optJSONObject("v2"))
      else ""
    // The alarm needs the two channels to disagree; if both differ from the known keys but agree
    // with each other, nothing is flagged.
    if (ancora == fuori) return false
    Log.w(TAG, "controllo delle chiavi: chiavi diverse fra la strada di sempre e Tor")
    // Any positive timestamp makes diverse() return true.
    p(ctx).edit().putLong("diverse|$tel", System.currentTimeMillis()).apply()
    val nome = runCatching { Rubrica.diChiE(ctx, tel)?.first?.nome }.getOrNull().orEmpty()
      .ifBlank { Lingua.t("un contatto") }
    allarme(ctx, tel, Lingua.t("{}: il deposito mostra chiavi diverse a seconda di chi chiede. Confronta il numero di sicurezza di persona prima di scrivergli cose importanti.").replace("{}", nome))
    return true
  }

  /** Il contatto risulta con chiavi diverse? */
  fun diverse(ctx: Context, tel: String): Boolean =
    p(ctx).getLong("diverse|$tel", 0L) > 0L

  private fun allarme(ctx: Context, chiave: String, testo: String) {
    // From API 33 without the permission the notification is skipped, but the flag is already
    // saved.
    if (android.os.Build.VERSION.SDK_INT >= 33 &&
      ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
      android.content.pm.PackageManager.PERMISSION_GRANTED) return
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
    nm.createNotificationChannel(
      android.app.NotificationChannel(CANALE, Lingua.t("Controllo delle chiavi"),
        android.app.NotificationManager.IMPORTANCE_HIGH)
    )
    // Ids fall in 3000..3999; floorMod keeps negative hash codes in range. Two keys with the same
    // remainder replace each other's notification.
    val id = 3000 + java.lang.Math.floorMod(chiave.hashCode(), 1000)
    val pi = android.app.PendingIntent.getActivity(
      ctx, id, Intent(ctx, CasaActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
      android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT,
    )
    nm.notify(
      id,
      androidx.core.app.NotificationCompat.Builder(ctx, CANALE)
        .setSmallIcon(R.drawable.ic_chat)
        .setColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.froway_oro))
        .setContentTitle(Lingua.t("Controllo delle chiavi"))
        .setContentText(testo)
        .setStyle(androidx.core.app.NotificationCompat.BigTextStyle().bigText(testo))
        .setContentIntent(pi).setAutoCancel(true).build(),
    )
  }
}
