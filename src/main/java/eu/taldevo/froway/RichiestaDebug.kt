/*
 * Answers a debug request from support for this device: it finds an open request on the store,
 * asks for consent in a dialog, and closes the request either with a diagnostic snapshot and log
 * lines or with a bare reply. controlla reads the request, mostra shows the dialog on an Activity,
 * and rispondi does the sending on a background thread, then clears the notification that notifica
 * posts. The inVista flag is shared by the dialog and its button callbacks, so only one dialog is
 * open at a time. Every store and system call sits inside runCatching, so a failure is logged
 * through Diagnosi and becomes null or false instead of an exception.
 */
package eu.taldevo.froway

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import eu.taldevo.accesso.Forziere
import eu.taldevo.chat.ChiaviDispositivo

import org.json.JSONArray
import org.json.JSONObject

import java.lang.ref.WeakReference

/**
 * Lo sportello del supporto mette una richiesta di debug, l'app risponde.
 *
 * Prima di partire c'è sempre un avviso e un consenso: i dati
 * viaggiano solo se la persona sceglie «Invia». Il «Non ora» risponde lo
 * stesso, ma senza diagnosi.
 *
 * Tutto l'invio vive in background: un errore non tocca mai la casa.
 */
object RichiestaDebug {

    const val APRI = "eu.taldevo.froway.APRI_DEBUG"
    /**
     * Serves as both the notification id and the PendingIntent request code, so the cancel in
     * rispondi removes the notification that notifica posted, and calling notifica again replaces
     * it.
     */
    private const val NOTIFICA = 994

    /** Vero mentre il dialogo è aperto: evita di mostrarlo due volte. */
    @Volatile private var inVista = false

    /** L'activity che mostra il dialogo ancora senza scelta, o null. */
    @Volatile private var finestra: WeakReference<Activity>? = null

    /** Una richiesta di debug ancora aperta, o null. */
    fun controlla(ctx: Context): Richiesta? = runCatching {
        // With no configured store or no device key, there is nothing to ask for, so it returns
        // null before touching the store.
        if (!Deposito.configurato() || !ChiaviDispositivo.esiste()) return null
        Deposito.pronto(ctx)
        val r = Deposito.debugRichiesta(ChiaviDispositivo.id(ctx)) ?: return null
        // optInt and optString give 0 and "" when a field is missing, so a request without a note
        // has an empty nota, which mostra leaves out.
        Richiesta(r.optInt("id"), r.optString("nota"))
    }.onFailure { Diagnosi.errore("debug: richiesta", it) }.getOrNull()

    /** Lo stato del telefono: versione, permessi e conteggi. */
    fun stato(ctx: Context, forziere: Forziere): JSONObject = JSONObject().apply {
        // If the version lookup fails, put receives null, and org.json then leaves the "versione"
        // key out of the object.
        put(
            "versione",
            runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull()
        )
        put("android", Build.VERSION.SDK_INT)
        put("modello", Build.MANUFACTURER + " " + Build.MODEL)
        put("autenticato", runCatching { forziere.autenticato() }.getOrDefault(false))
        put("soway", runCatching { forziere.haSoway() }.getOrDefault(false))
        put("chiave", ChiaviDispositivo.esiste())
        put("telefono", Diagnosi.corto(runCatching { ChiaviDispositivo.id(ctx) }.getOrNull()))
        put("deposito_configurato", Deposito.configurato())
        val sp = ctx.getSharedPreferences("froway_deposito", Context.MODE_PRIVATE)
        // The fallback "x" differs from the preference default "", so a missing preference and a
        // failed id lookup can never compare equal and report true.
        put(
            "registrato_al_deposito",
            sp.getString("registrato", "") ==
                runCatching { ChiaviDispositivo.id(ctx) }.getOrDefault("x")
        )
        put("permesso_contatti", Rubrica.haIlPermesso(ctx))
        put("notifiche", NotificationManagerCompat.from(ctx).areNotificationsEnabled())
        put("batteria_senza_limiti", runCatching {
            (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
                .isIgnoringBatteryOptimizations(ctx.packageName)
        }.getOrDefault(false))
        put("rubrica_aggiornata_il", Rubrica.aggiornataIl(ctx) / 1000)
        // -1 marks a count that failed, which keeps it apart from a real empty list, which gives
        // 0.
        put("persone_froway", runCatching { Rubrica.persone(ctx).size }.getOrDefault(-1))
        put("conversazioni", runCatching { Rubrica.conversazioni(ctx).size }.getOrDefault(-1))
        put("numero_da_verificare", Rubrica.numeroDaVerificare(ctx))
    }

    /** Chiude la richiesta sul deposito: con i dati, oppure solo «risposto». */
    fun rispondi(ctx: Context, forziere: Forziere, r: Richiesta, invia: Boolean): Boolean =
        runCatching {
            // When invia is false, an empty object and an empty array go out, so the request is
            // closed with no diagnostics. The version goes out in both cases, as "" if the lookup
            // failed.
            Deposito.debugRisposta(
                ChiaviDispositivo.id(ctx),
                r.id,
                invia,
                if (invia) stato(ctx, forziere) else JSONObject(),
                if (invia) Diagnosi.righe() else JSONArray(),
                runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }
                    .getOrNull().orEmpty()
            )
            // The notification is cancelled only after debugRisposta returns without throwing. A
            // failure keeps it and makes the method return false.
            NotificationManagerCompat.from(ctx).cancel(NOTIFICA)
            true
        }.onFailure { Diagnosi.errore("debug: risposta", it) }.getOrDefault(false)

    /** L'avviso e il consenso, con un dialogo. */
    fun mostra(activity: Activity, forziere: Forziere, r: Richiesta) {
        // Stops when a dialog is already showing or the activity is closing. The flag is set
        // before the dialog is built, on the calling thread.
        val prima = finestra
        if (inVista && prima != null && prima.get()?.isDestroyed != false) inVista = false
        if (inVista || activity.isFinishing) return
        inVista = true
        finestra = WeakReference(activity)
        val messaggio = buildString {
            append(
                Lingua.t(
                    "Il supporto di FroWay ti chiede i dati di debug, per capire un problema dell'app."
                )
            )
            append("\n\n")
            append(
                Lingua.t(
                    "Partono solo il registro del ritiro dei messaggi e lo stato del telefono (versione, permessi, notifiche). Niente messaggi, niente contatti, niente numeri."
                )
            )
            // The note from support is added only when it is not blank.
            if (r.nota.isNotBlank()) append("\n\n").append(r.nota)
        }
        // The dialog is not cancelable, so it closes only through one of its two buttons, and both
        // of them reset inVista.
        AlertDialog.Builder(activity)
            .setTitle(Lingua.t("Dati di debug"))
            .setMessage(messaggio)
            .setCancelable(false)
            .setPositiveButton(Lingua.t("Invia dati di debug")) { _, _ ->
                finestra = null
                val ctx = activity.applicationContext
                // rispondi runs on a new thread with the application context, and the toast goes
                // back to the UI thread through the activity.
                Thread {
                    val ok = rispondi(ctx, forziere, r, invia = true)
                    activity.runOnUiThread {
                        // On this path the flag resets only after the reply is done, so no second
                        // dialog can open while the data is being sent.
                        inVista = false
                        Lingua.toast(
                            activity,
                            if (ok) "Grazie: dati di debug inviati."
                            else "Non riesco a inviarli: riprovo alla prossima apertura.",
                            android.widget.Toast.LENGTH_LONG
                        ).show()
                    }
                }.start()
            }
            .setNegativeButton(Lingua.t("Non ora")) { _, _ ->
                inVista = false
                // Here the flag has already been reset, and the bare reply is sent without
                // waiting; its result is ignored.
                val ctx = activity.applicationContext
                Thread { rispondi(ctx, forziere, r, invia = false) }.start()
            }
            .show()
    }

    /** Solo un invito che apre la casa, dove sta l'avviso vero. */
    fun notifica(ctx: Context) {
        runCatching {
            // The channel is prepared before notify, because the notification is built on the
            // "messaggi" channel.
            Avvisi.preparaCanale(ctx)
            // FLAG_UPDATE_CURRENT updates any existing PendingIntent with the same request code.
            // CLEAR_TOP with NEW_TASK opens CasaActivity with the APRI action.
            val tocco = PendingIntent.getActivity(
                ctx, NOTIFICA,
                Intent(ctx, CasaActivity::class.java)
                    .setAction(APRI)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                    ),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            NotificationManagerCompat.from(ctx).notify(
                NOTIFICA,
                NotificationCompat.Builder(ctx, "messaggi")
                    .setSmallIcon(R.drawable.ic_chat)
                    .setContentTitle(
                        Lingua.t("FroWay: il supporto ti chiede i dati di debug")
                    )
                    .setContentText(
                        Lingua.t("Tocca per vedere cosa e scegliere se inviarli.")
                    )
                    .setContentIntent(tocco)
                    .setAutoCancel(true)
                    .build()
            )
        }.onFailure { Diagnosi.errore("debug: notifica", it) }
    }

    /**
     * id is the value sent back to the store in rispondi; nota is added to the dialog text.
     */
    class Richiesta(val id: Int, val nota: String)
}
