package eu.taldevo.froway

import android.content.Context
import android.util.Log
import eu.taldevo.chat.ChiaviDispositivo
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Le chiavi di FroWay: il mazzo pubblicato sul deposito, le buste sigillate
 * e la verifica dei contatti.
 */
object Sigilli {

    private const val TAG = "FroWay"

    /** La busta non si può sigillare: il messaggio non parte. */
    class NonSpedire(messaggio: String) : RuntimeException(messaggio)

    private const val PREF = "froway_sigillo"
    private const val SOGLIA = 20
    private const val MAZZO = 60

    @Volatile
    private var mio: Sigillo? = null

    /** Telefoni senza chiavi sul deposito, con l'ora dell'ultimo tentativo. */
    private val senzaChiavi = ConcurrentHashMap<String, Long>()

    private fun sigillo(ctx: Context): Sigillo {
        // The fast path skips the lock once a Sigillo exists, so the GuardiaSignal check runs only
        // while mio is still null.
        mio?.let { return it }
        synchronized(this) {
            // Se GuardiaSignal segnala un problema il Sigillo non parte.
            GuardiaSignal.problema(ctx).takeIf { it.isNotEmpty() }?.let {
                throw NonSpedire("Sigillo fermo: $it")
            }
            // A second check inside the lock stops two threads from building two Sigilli. The
            // callback keeps only the application context, because the singleton outlives any
            // Activity.
            return mio ?: Sigillo(ScaffalePrefs(ctx)) { identitaCambiata(ctx.applicationContext, it) }
                .also { s -> mio = s }
        }
    }

    /** Stato locale: contatti già sigillati e avvisi già dati. */
    private fun stato(ctx: Context) =
        ctx.getSharedPreferences("froway_sigillo_stato", Context.MODE_PRIVATE)

    private fun sigillato(ctx: Context, telefono: String) =
        stato(ctx).getBoolean("s|$telefono", false)

    /**
     * Il numero di sicurezza di quel contatto è cambiato: lo si scrive nella
     * sua chat, perché va riverificato.
     */
    internal fun identitaCambiata(ctx: Context, telefono: String) {
        val c = Rubrica.diChiE(ctx, telefono)?.first ?: return
        Posta.notaDiSistema(ctx, c.id,
            "🔒 Il numero di sicurezza con ${c.nome} è cambiato: ha reinstallato " +
                "l'app o cambiato telefono. Per essere certi di parlarvi, " +
                "confrontatelo di nuovo dalle info del contatto.")
    }

    /** Il contatto verificato ha cambiato chiave: i messaggi restano fermi. */
    private fun bloccatoPerVerifica(ctx: Context, telefono: String) {
        // Avviso UNA volta per stato.
        val marca = "avvisato|$telefono|${sigillo(ctx).verifica(telefono).name}"
        // The mark is written before the contact lookup, so a phone missing from Rubrica is still
        // counted as warned.
        if (stato(ctx).getBoolean(marca, false)) return
        stato(ctx).edit().putBoolean(marca, true).apply()
        val c = Rubrica.diChiE(ctx, telefono)?.first ?: return
        Posta.notaDiSistema(ctx, c.id,
            "⚠️ Il numero di sicurezza di ${c.nome} è cambiato DOPO che " +
                "l'avevi verificato. I tuoi messaggi restano in attesa: non " +
                "partono finché non confrontate di nuovo il numero (info del " +
                "contatto) e confermi che è uguale sui due telefoni. Se non " +
                "sei sicuro, sentilo prima di persona o con una chiamata.")
    }

    // ---- Verifica del contatto ----

    fun verifica(ctx: Context, telefono: String): Sigillo.Verifica {
        val v1 = runCatching { sigillo(ctx).verifica(telefono) }
            .getOrDefault(Sigillo.Verifica.NESSUNA)
        val v2 = ChiaviV2.verifica(ctx, telefono)
        // CAMBIATA in either cipher wins over VERIFICATA. A v1 that cannot be built counts as
        // NESSUNA.
        return when {
            v1 == Sigillo.Verifica.CAMBIATA || v2 == Sigillo.Verifica.CAMBIATA ->
                Sigillo.Verifica.CAMBIATA
            v1 == Sigillo.Verifica.VERIFICATA || v2 == Sigillo.Verifica.VERIFICATA ->
                Sigillo.Verifica.VERIFICATA
            else -> Sigillo.Verifica.NESSUNA
        }
    }

    /** Il numero di sicurezza v2. */
    fun numeroV2(ctx: Context, suoTelefono: String) =
        if (!ChiaviDispositivo.esiste()) "" else
            ChiaviV2.numero(ctx, ChiaviDispositivo.id(ctx), suoTelefono)

    fun segnaVerificata(ctx: Context, telefono: String): Boolean {
        // This is read before marking as verified, because afterwards verifica would no longer
        // report CAMBIATA.
        val riEtichetta = verifica(ctx, telefono) == Sigillo.Verifica.CAMBIATA
        val v2ok = ChiaviV2.segnaVerificata(ctx, telefono)
        // v2ok is computed first, so ChiaviV2 is marked even when the v1 call succeeds and ||
        // short-circuits.
        val ok = runCatching { sigillo(ctx).segnaVerificata(telefono) }.getOrDefault(false) || v2ok
        if (ok) {
            // Verificato: via gli avvisi già dati, così al prossimo cambio
            // si avvisa di nuovo.
            val e = stato(ctx).edit()
            // This removes the warning marks for every verification state of this phone, so a
            // later change warns again.
            stato(ctx).all.keys
                .filter { it.startsWith("avvisato|$telefono|") }
                .forEach { e.remove(it) }
            e.apply()
            if (riEtichetta) {
                // Chiave nuova verificata: via la sessione con la vecchia.
                runCatching { sigillo(ctx).dimentica(telefono) }
            }
        }
        return ok
    }

    fun togliVerifica(ctx: Context, telefono: String) {
        runCatching { sigillo(ctx).togliVerifica(telefono) }
        ChiaviV2.togliVerifica(ctx, telefono)
    }

    // ---- Le tue chiavi sul deposito ----

    @Volatile
    private var controllatoIl = 0L

    /** Pubblica sul deposito il mazzo di chiavi, se manca o è scarso. */
    fun pubblica(ctx: Context, subito: Boolean = false) {
        val ora = System.currentTimeMillis()
        // Al più un controllo sul deposito ogni mezz'ora, se non è subito.
        if (!subito && ora - controllatoIl < 30 * 60_000) return
        if (!Deposito.pronto(ctx)) return
        runCatching {
            val s = Deposito.sigilli("stato", JSONObject())
            val quante = s.optInt("in_deposito")
            val v2visti = ChiaviV2.disponibile()
            val quanteV2 = s.optInt("in_deposito_v2")
            val impronta =
                sigillo(ctx).miaIdentita() + "|" + (if (v2visti) ChiaviV2.mieImpronta(ctx) + "|b3" else "")
            // The fingerprint is saved only after a successful publish. A new identity or v2 key
            // no longer matches it, and that forces a full deck of MAZZO.
            val inDeposito = stato(ctx).getString("pubblicata", null) == impronta &&
                s.optBoolean("pubblicato")
            val v2Mancano = v2visti && (!inDeposito || !s.optBoolean("v2") || quanteV2 < SOGLIA)
            if (inDeposito && quante >= SOGLIA && !v2Mancano) {
                controllatoIl = ora
                return
            }
            val mazzo = sigillo(ctx).mazzo(
                when {
                    // The deposit has enough v1 keys, so only v2 is missing: no new v1 keys are
                    // made.
                    inDeposito && quante >= SOGLIA -> 0
                    // This tops the deposit up to MAZZO. For example, 14 left gives 60 - 14 = 46
                    // new keys.
                    inDeposito -> MAZZO - quante
                    else -> MAZZO
                },
            )
            val pacco = mazzo.getJSONObject("pacco")
            var v2Riserve = JSONArray()
            if (v2visti) {
                runCatching {
                    val extra = when {
                        !v2Mancano -> 0
                        inDeposito -> MAZZO - quanteV2
                        else -> MAZZO
                    }
                    val v2 = ChiaviV2.blocco(ctx, ChiaviDispositivo.id(ctx), sigillo(ctx), extra)
                    pacco.put("v2", v2.first)
                    v2Riserve = v2.second
                }.onFailure { Log.w(TAG, "chiavi v2 non preparate: si pubblica il mazzo di sempre", it) }
            }
            val r = Deposito.sigilli("pubblica",
                JSONObject().put("pacco", pacco)
                    .put("usa_e_getta", mazzo.optJSONArray("usa_e_getta") ?: JSONArray())
                    .put("usa_e_getta_v2", v2Riserve))
            if (r.optBoolean("ok")) {
                controllatoIl = ora
                stato(ctx).edit().putString("pubblicata",
                    sigillo(ctx).miaIdentita() + "|" +
                        (if (v2visti) ChiaviV2.mieImpronta(ctx) + "|b3" else "")).apply()
            } else Log.w(TAG, "mazzo di chiavi non pubblicato: ${r.optString("errore")}")
        }.onFailure { Log.w(TAG, "mazzo di chiavi non pubblicato", it) }
    }

    // ---- Posta sigillata ----

    /**
     * Sigilla una busta: prima col cifrario nuovo (`s3`), altrimenti con
     * libsignal (`s2`). Null se per ora le chiavi di quel telefono mancano.
     */
    fun sigilla(ctx: Context, telefono: String, chiaro: String): JSONObject? {
        // sig may be null, for example when GuardiaSignal blocks, so MessaggiV2 can still try s3
        // without it.
        val sig = runCatching { sigillo(ctx) }.getOrNull()
        MessaggiV2.sigilla(ctx, telefono, chiaro, sig)?.let {
            if (!sigillato(ctx, telefono))
                stato(ctx).edit().putBoolean("s|$telefono", true).apply()
            Log.i(TAG, "busta in uscita: s3 (cifrario nuovo)"); return it
        }
        val sigillo = sigillo(ctx)
        if (!sigillo.aperta(telefono)) {
            // Sessione chiusa: servono le chiavi dal deposito. Se mancavano da
            // poco e il contatto non è mai stato sigillato, si riprova più tardi.
            val primaVolta = !sigillato(ctx, telefono)
            // 10 * 60_000 = 600,000 ms. A contact never sealed whose keys were just missing
            // returns null ("wait"), with no deposit call.
            if (primaVolta && System.currentTimeMillis() -
                (senzaChiavi[telefono] ?: 0L) < 10 * 60_000) return null
            val r = try {
                Deposito.sigilli("prendi", JSONObject().put("di", telefono))
            } catch (e: Exception) {
                // An unreachable deposit blocks sending; it is not treated as missing keys.
                throw NonSpedire("Il deposito delle chiavi non risponde.")
            }
            if (!r.optBoolean("ok")) {
                // A contact already sealed once whose keys vanish is an error, not a wait.
                if (!primaVolta) throw NonSpedire("Le chiavi di quel telefono non ci sono più sul deposito.")
                senzaChiavi[telefono] = System.currentTimeMillis(); return null
            }
            try { sigillo.apriConversazione(telefono, r) }
            catch (n: Sigillo.NonVerificata) {
                bloccatoPerVerifica(ctx, telefono)
                throw NonSpedire(n.message ?: "Da riverificare.")
            }
            catch (g: Sigillo.Guasto) { throw NonSpedire(g.message ?: "Chiavi non valide.") }
        }
        val v1 = try { sigillo.chiudi(telefono, chiaro.toByteArray()) }
        catch (n: Sigillo.NonVerificata) {
            bloccatoPerVerifica(ctx, telefono)
            throw NonSpedire(n.message ?: "Da riverificare.")
        }
        catch (g: Sigillo.Guasto) { throw NonSpedire(g.message ?: "Non sigillato.") }
        // The "s|" mark is set only after chiudi succeeds. From then on, missing keys throw
        // instead of returning null.
        if (!sigillato(ctx, telefono))
            stato(ctx).edit().putBoolean("s|$telefono", true).apply()
        Log.i(TAG, "busta in uscita: s2 (libsignal)")
        return JSONObject().put("t", "s2").put("k", v1.tipo)
            .put("m", Base64.getEncoder().encodeToString(v1.dati))
    }

    fun apri(ctx: Context, daTelefono: String, sigillato: JSONObject): String {
        // `s3` (o tipo 33) = cifrario nuovo, aperto da MessaggiV2.
        if (sigillato.optString("t") == "s3" || sigillato.optInt("k") == 33) {
            val sig = runCatching { sigillo(ctx) }.getOrNull()
            val testo = MessaggiV2.apri(ctx, daTelefono, sigillato, sig)
            if (!sigillato(ctx, daTelefono))
                stato(ctx).edit().putBoolean("s|$daTelefono", true).apply()
            Log.i(TAG, "busta in arrivo: s3 (cifrario nuovo)"); return testo
        }
        // Altrimenti busta libsignal (`s2`).
        val bytes = runCatching { Base64.getDecoder().decode(sigillato.optString("m")) }.getOrNull()
            ?: throw Sigillo.Guasto("Sigillo illeggibile.")
        val k = sigillato.optInt("k")
        val r = sigillo(ctx).apri(daTelefono, k, bytes)
        Log.i(TAG, "busta in arrivo: s2 (libsignal)")
        // The mark is reached only if apri did not throw.
        if (!sigillato(ctx, daTelefono))
            stato(ctx).edit().putBoolean("s|$daTelefono", true).apply()
        return String(r)
    }

    fun dimentica(ctx: Context, telefono: String) {
        // Il contatto si dimentica in entrambi i cifrari.
        runCatching { sigillo(ctx).dimentica(telefono) }
        runCatching { MessaggiV2.dimentica(ctx, telefono) }
        // Dropping the timestamp lets the next sigilla fetch keys right away.
        senzaChiavi.remove(telefono)
    }

    fun miaIdentita(ctx: Context): String = sigillo(ctx).miaIdentita()

    /** Numero di sicurezza del colloquio. */
    fun numeroDiSicurezza(ctx: Context, suoTelefono: String): String = runCatching {
        // This returns "" when there are no device keys or when the Sigillo cannot be built.
        if (!ChiaviDispositivo.esiste()) "" else
            sigillo(ctx).numeroDiSicurezza(ChiaviDispositivo.id(ctx), suoTelefono)
    }.getOrDefault("")

    /** Verdetto v2 sulle chiavi di quel telefono. */
    fun v2Di(ctx: Context, telefono: String) =
        ChiaviV2.di(ctx, telefono, runCatching { sigillo(ctx) }.getOrNull())

    /** Azzera tutto: stato v2, scaffale del Sigillo e stato locale. */
    fun svuota(ctx: Context) {
        runCatching { MessaggiV2.svuota(ctx) }
        // commit() makes the shelf empty before mio is dropped, so the next Sigillo starts from
        // nothing.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().commit()
        stato(ctx).edit().clear().commit()
        // The next sigillo() rebuilds it and repeats the GuardiaSignal check.
        mio = null
    }

    /** Scaffale del Sigillo su SharedPreferences. */
    private class ScaffalePrefs(ctx: Context) : Scaffale {
        private val prefs = ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        override fun leggi(nome: String) = prefs.getString(nome, null)
        override fun scrivi(nome: String, valore: String) {
            // commit(): scrittura sincrona.
            prefs.edit().putString(nome, valore).commit()
        }
        override fun togli(nome: String) { prefs.edit().remove(nome).commit() }
        /**
         * This returns only the names starting with the given prefix; an empty prefix returns them
         * all.
         */
        override fun nomi(inizio: String) = prefs.all.keys.filter { it.startsWith(inizio) }
    }
}
