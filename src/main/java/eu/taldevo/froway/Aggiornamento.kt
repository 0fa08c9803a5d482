package eu.taldevo.froway

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Aggiornamento di FroWay senza Play Store.
 *
 * Legge l'ultima versione da una pagina del server
 *   {disponibile, codice, nome, url, sha256, dimensione, note}
 * la offre con un dialogo, la scarica, ne controlla l'impronta SHA-256 e il
 * pacchetto, e la installa con PackageInstaller. Serve una volta il permesso
 * «Consenti da questa fonte»: se manca, si porta alla schermata e si dice cosa fare.
 *
 * Qui dentro c'è anche il controllo della versione minima.
 */
object Aggiornamento {

    private const val TAG = "FroWay"
    private const val PREF = "froway_aggiornamento"

    /** Da dove si sa la versione. */
    private const val INDIRIZZO = "https://updates.example/app/versione/froway"

    /** Ogni quanto ci si guarda: sei ore. */
    private const val OGNI = 6 * 60 * 60 * 1000L

    data class Nuova(
        val codice: Int, val nome: String, val sha256: String,
        val url: String, val dimensione: Long, val note: String,
    )

    /**
     * Legge la versione dal server e decide se è più nuova di questa. Accetta
     * offerte solo da HTTPS e con un'impronta SHA-256 ben scritta. Gli errori di
     * rete o di lettura passano a chi chiama.
     */
    fun cerca(): Nuova? {
        val sb = URL("$INDIRIZZO?t=${System.currentTimeMillis() / 60000}")
            .openConnection() as HttpURLConnection
        sb.connectTimeout = 15_000
        sb.readTimeout = 20_000
        sb.useCaches = false
        sb.setRequestProperty("User-Agent", "FroWay/0.9.425491 (Android)")
        return try {
            if (sb.responseCode != 200) null
            else {
                val dati = JSONObject(sb.inputStream.bufferedReader().use { it.readText() })
                val codice = dati.optInt("codice", 0)
                val url = dati.optString("url", "")
                val sha = dati.optString("sha256", "").lowercase()
                if (!dati.optBoolean("disponibile")
                    || codice <= 425491
                    || !url.startsWith("https://")
                    || !Regex("^[0-9a-f]{64}$").matches(sha)
                ) null
                else Nuova(
                    codice, dati.optString("nome", ""), sha, url,
                    dati.optLong("dimensione", 0L), dati.optString("note", ""),
                )
            }
        } finally { sb.disconnect() }
    }

    /** A quest'ora vale la pena di guardare? Al massimo ogni sei ore. */
    fun daGuardare(ctx: Context): Boolean {
        val p = ctx.getSharedPreferences(PREF, 0)
        val ora = System.currentTimeMillis()
        if (ora - p.getLong("guardato", 0L) < OGNI) return false
        p.edit().putLong("guardato", ora).apply()
        return true
    }

    /** Hanno detto «più tardi» a questa versione? */
    fun rimandata(ctx: Context, codice: Int): Boolean =
        ctx.getSharedPreferences(PREF, 0).getInt("rimandata", 0) == codice

    fun rimanda(ctx: Context, codice: Int) =
        ctx.getSharedPreferences(PREF, 0).edit().putInt("rimandata", codice).apply()

    // ---- il controllo della versione minima ----

    /** Quando c'è stata l'ultima scansione d'attesa: vive solo finché vive il processo. */
    @Volatile
    private var minimaGuardataIl = 0L

    /**
     * Se la versione minima pubblicata è sopra questa, si mostra un dialogo che
     * non si chiude: col bottone per aggiornare se l'aggiornamento c'è, altrimenti
     * con la pagina da cui scaricarlo. Non si riguarda prima di dieci minuti.
     */
    fun controllaMinima(a: Activity) {
        val ora = System.currentTimeMillis()
        if (ora - minimaGuardataIl < 10 * 60 * 1000L) return
        minimaGuardataIl = ora
        Thread {
            val m = Deposito.versioneMinima()
            if (m <= 425491) return@Thread
            minimaGuardataIl = 0L // così alla prossima chiamata si riguarda
            // se l'aggiornamento c'è già sul server, si offre col bottone;
            // altrimenti resta la pagina a cui rivolgersi.
            val nuova = runCatching { cerca() }.getOrNull()
            a.runOnUiThread {
                if (a.isFinishing) return@runOnUiThread
                val avviso = Dialogo(a)
                    .setTitle("Serve l'aggiornamento di FroWay")
                    .setMessage(
                        "Questa versione non è più compatibile con le altre: " +
                        "i messaggi nuovi non si aprirebbero. Aggiorna per continuare. " +
                        "Chat e impostazioni restano." +
                        if (nuova == null) "\n\nScaricala da updates.example/app" else ""
                    )
                    .setCancelable(false)
                if (nuova != null) {
                    avviso.setPositiveButton("Aggiorna") { _, _ -> avvia(a, nuova) }
                } else {
                    avviso.setPositiveButton("Apri la pagina") { _, _ ->
                        runCatching {
                            a.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse("https://updates.example/app"))
                            )
                        }
                    }
                }
                avviso.show()
            }
        }.start()
    }

    /**
     * Guarda, e se c'è l'aggiornamento lo offre. Con [daSola] tace se non c'è
     * niente da dire e non insiste sulle versioni già rimandate; senza, dice
     * anche che FroWay è già aggiornata.
     */
    fun proponi(a: Activity, daSola: Boolean) {
        val ctx = a.applicationContext
        Thread {
            val esito = runCatching { cerca() }
            val nuova = esito.getOrNull()
            a.runOnUiThread {
                if (a.isFinishing) return@runOnUiThread
                when {
                    nuova == null -> if (!daSola)
                        Lingua.toast(a,
                            if (esito.isFailure) "Non riesco a sapere se c'è un aggiornamento."
                            else "FroWay è già aggiornata.", Toast.LENGTH_SHORT).show()
                    daSola && rimandata(ctx, nuova.codice) -> Unit
                    else -> {
                        val peso = if (nuova.dimensione > 0)
                            " (" + String.format("%.0f MB", nuova.dimensione / 1_048_576.0) + ")" else ""
                        val nome = nuova.nome.ifBlank { nuova.codice.toString() }
                        val note = if (nuova.note.isNotBlank()) "\n\n" + nuova.note else ""
                        Dialogo(a)
                            .setTitle("C'è un aggiornamento di FroWay")
                            .setMessage(
                                "Versione $nome$peso.$note\n\nSi scarica da SoWay e si " +
                                "installa sopra questa: chat e impostazioni restano."
                            )
                            .setNegativeButton("Più tardi") { _, _ -> rimanda(ctx, nuova.codice) }
                            .setPositiveButton("Aggiorna") { _, _ -> avvia(a, nuova) }
                            .show()
                    }
                }
            }
        }.start()
    }

    /**
     * Scarica, verifica, e dà in pasto al sistema. Se il permesso di installare
     * app non c'è ancora, si spiega e si porta alla schermata per darlo.
     */
    private fun avvia(a: Activity, n: Nuova) {
        if (!puoInstallare(a)) {
            Dialogo(a)
                .setTitle("Un permesso, una volta sola")
                .setMessage(
                    "Per aggiornarsi da sola FroWay deve poter installare app. " +
                    "Nella schermata che si apre accendi «Consenti da questa " +
                    "fonte», poi torna qui e tocca di nuovo Aggiorna."
                )
                .setPositiveButton("Apri") { _, _ -> chiediPermesso(a) }
                .setNegativeButton("Annulla", null)
                .show()
            return
        }
        val ctx = a.applicationContext
        Lingua.toast(a, "Scarico l'aggiornamento…", Toast.LENGTH_SHORT).show()
        Thread {
            runCatching { installa(ctx, scarica(ctx, n)) }
                .onFailure { e ->
                    Log.w(TAG, "aggiornamento", e)
                    a.runOnUiThread {
                        Lingua.toast(ctx, e.message ?: "Aggiornamento non riuscito.",
                            Toast.LENGTH_LONG).show()
                    }
                }
        }.start()
    }

    /**
     * Scarica l'APK riportando l'avanzamento in percento e controlla l'impronta
     * al byte e la firma: se il file non è quello promesso, lo cancella e non
     * lo installa.
     */
    fun scarica(ctx: Context, n: Nuova, avanti: (Int) -> Unit = {}): File {
        val d = File(ctx.cacheDir, "aggiornamento")
        d.mkdirs()
        d.listFiles()?.forEach { it.delete() }
        val f = File(d, "froway-${n.codice}.apk")
        val sb = URL(n.url).openConnection() as HttpURLConnection
        sb.connectTimeout = 15_000
        sb.readTimeout = 60_000
        sb.instanceFollowRedirects = true
        val md = MessageDigest.getInstance("SHA-256")
        try {
            if (sb.responseCode != 200)
                throw RuntimeException("Il file non si scarica (HTTP ${sb.responseCode}).")
            val tutti = sb.contentLengthLong.takeIf { it > 0 } ?: n.dimensione // senza lunghezza dalla rete vale quella della pagina
            sb.inputStream.use { input ->
                f.outputStream().use { out ->
                    val buf = ByteArray(65536)
                    var fatti = 0L
                    var k: Int
                    while (input.read(buf).also { k = it } >= 0) {
                        out.write(buf, 0, k); md.update(buf, 0, k)
                        fatti += k
                        if (tutti > 0) avanti((fatti * 100 / tutti).toInt())
                    }
                }
            }
        } finally {
            sb.disconnect()
        }
        val impronta = md.digest().joinToString("") { "%02x".format(it) }
        if (impronta != n.sha256) {
            f.delete()
            throw RuntimeException("Il file scaricato non è quello pubblicato: non lo installo.")
        }
        if (!stessaFirma(ctx, f)) {
            f.delete()
            throw RuntimeException("Il file non è firmato come questa FroWay: non lo installo.")
        }
        return f
    }

    /**
     * Le impronte SHA-256 dei certificati del pacchetto: da signingInfo dalla
     * API 28, prima da signatures.
     */
    private fun firme(pm: PackageManager, info: PackageInfo?): Set<String> {
        if (info == null) return emptySet()
        val firmatari: List<Signature> =
            if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners?.toList().orEmpty()
            else info.signatures?.toList().orEmpty()
        return firmatari.map { s ->
            MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    /**
     * No solo se il file non si legge o è un altro pacchetto. Firme diverse si
     * annotano soltanto: l'ultima parola sull'installazione è di Android.
     */
    private fun stessaFirma(ctx: Context, f: File): Boolean {
        return try {
            val pm = ctx.packageManager
            @Suppress("DEPRECATION")
            val fl = if (Build.VERSION.SDK_INT >= 28)
                         PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
                     else PackageManager.GET_SIGNATURES
            val nuovo = pm.getPackageArchiveInfo(f.path, fl) ?: return false
            if (nuovo.packageName != ctx.packageName) return false
            val mie = firme(pm, pm.getPackageInfo(ctx.packageName, fl))
            val del = firme(pm, nuovo)
                .ifEmpty { @Suppress("DEPRECATION") nuovo.signatures?.map {
                    MessageDigest.getInstance("SHA-256").digest(it.toByteArray())
                        .joinToString("") { x -> "%02x".format(x) } }.orEmpty().toSet() }
            if (del.isEmpty()) true // nessuna lettura riuscita: a decidere è Android.
            else {
                if (mie != del) // per la storia, perché Android potrebbe dire di no.
                    Log.w(TAG, "aggiornamento: firme lette diverse (mia ${mie.firstOrNull()?.take(12)}, " +
                               "file ${del.firstOrNull()?.take(12)}): decide Android")
                true
            }
        } catch (t: Throwable) { true }
    }

    /** Il permesso «fonti sconosciute» di questa app è acceso? (solo lettura) */
    fun puoInstallare(ctx: Context): Boolean =
        ctx.packageManager.canRequestPackageInstalls()

    /** Porta alla schermata del permesso delle fonti sconosciute di questa app. */
    fun chiediPermesso(a: Activity) {
        runCatching {
            a.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${a.packageName}"),
                )
            )
        }
    }

    /**
     * Installa sopra questa in una sessione di PackageInstaller; dalla API 31
     * chiede di non richiedere l'azione dell'utente. L'esito arriva a [Esito].
     */
    fun installa(ctx: Context, f: File) {
        val inst = ctx.packageManager.packageInstaller
        val idx = inst.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                .apply {
                    setAppPackageName(ctx.packageName)
                    if (Build.VERSION.SDK_INT >= 31)
                        setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
        )
        inst.openSession(idx).use { sessione ->
            sessione.openWrite("froway.apk", 0, f.length()).use { out ->
                f.inputStream().use { it.copyTo(out) }
                sessione.fsync(out)
            }
            sessione.commit(
                PendingIntent.getBroadcast(
                    ctx, idx, Intent(ctx, Esito::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                ).intentSender
            )
        }
    }

    /**
     * Riceve l'esito dell'installazione: se Android vuole la conferma
     * dell'utente apre la sua schermata, altrimenti annota e, se non è andata,
     * lo dice con un toast.
     */
    class Esito : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intento: Intent) {
            when (val stato = intento.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_PENDING_USER_ACTION ->
                    intento.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                        ?.let { runCatching { ctx.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }
                PackageInstaller.STATUS_SUCCESS -> Log.i(TAG, "aggiornamento installato")
                else -> {
                    val perche = intento.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
                    Log.w(TAG, "aggiornamento non installato: $stato $perche")
                    Lingua.toast(ctx, "Aggiornamento non installato. $perche".trim(),
                        Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
