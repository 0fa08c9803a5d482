/*
 * Shows the screen that makes an encrypted backup on Google Drive and restores from one, using a
 * passphrase the user types. Each button first checks the passphrase and then goes through
 * conGoogle to get a Drive access token. It then hands the heavy work to lavora, which runs it on
 * a separate thread, reports progress through dici and ends with one message shown both in stato
 * and as a toast. When Google has to ask the user for consent, the waiting job is kept in
 * dopoIlPermesso and resumed in onActivityResult.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import java.io.File

/**
 * Backup criptato su Google Drive. La pagina si presenta così: cosa va su quale
 * disco, perché la "parola del backup" è l'unica chiave e nessuno può aprirlo
 * senza di lei, cosa non esce mai dal telefono. Poi fare e riprendere: due pulsanti.
 *
 * Se l'account non ha ancora dato l'accesso a Drive si apre una schermata di Google
 * e il risultato arriva in onActivityResult. Per questo il backup in corso aspetta
 * in [dopoIlPermesso] mentre l'utente sceglie il suo account.
 */
class BackupActivity : Activity() {

    /**
     * Assigned in disegna during onCreate, so dici and lavora must only run after the page is
     * drawn.
     */
    private lateinit var stato: TextView
    /**
     * Read and written only on the UI thread: it is set before the worker starts and cleared in
     * its final runOnUiThread block, so repeated taps cannot start overlapping jobs.
     */
    private var alLavoro = false
    /**
     * Holds the rest of the job while Google's consent screen is open; onActivityResult clears it
     * before calling it, so a repeated result cannot run the same job twice.
     */
    private var dopoIlPermesso: ((String) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        disegna()
    }

    private fun disegna() {
        val corpo = pagina("Backup")

        val dentro = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Stile.dp(this@BackupActivity, 16), Stile.dp(this@BackupActivity, 16),
                Stile.dp(this@BackupActivity, 16), Stile.dp(this@BackupActivity, 24))
        }

        dentro.addView(Stile.nota(this, "Il backup va sul tuo Google Drive, nella cartella " +
                "riservata a FroWay: non si vede fra i tuoi documenti. Prima di partire viene chiuso " +
                "con una parola che scegli tu: senza quella non lo apre nessuno, nemmeno Google e nemmeno noi. Se la dimentichi, il backup è perso."),
            Stile.margineSotto(this, 14))

        // A value of 0L is taken to mean no backup was ever made from this phone.
        val quandoUltimo = Backup.ultimoIl(this)
        stato = Stile.nota(this, if (quandoUltimo == 0L) "Da questo telefono non è ancora stato fatto un backup."
            else "Ultimo backup da questo telefono: ${Aspetto.quando(quandoUltimo)}.")
        dentro.addView(stato, Stile.margineSotto(this, 14))

        val parola = Stile.campo(this, "La parola del backup (almeno 6 caratteri)",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        dentro.addView(parola, Stile.margineSotto(this, 10))

        // The switch callbacks update these locals, and the button reads them only when tapped, so
        // prepara gets the latest switch states.
        var conMedia = true
        dentro.addView(Stile.interruttore(this, "Anche foto, vocali, video e file", true) { conMedia = it },
            Stile.margineSotto(this, 10))
        var conSito = true
        dentro.addView(Stile.interruttore(this, "Anche il sito del telefono", true) { conSito = it },
            Stile.margineSotto(this, 6))

        dentro.addView(Stile.nota(this, "Le note e le impostazioni personali (lingua, MyWay, sfondo, " +
                "tastiera) ci sono sempre. Le chiavi, le stanze segrete e i loro siti non escono mai dal telefono."),
            Stile.margineSotto(this, 14))

        dentro.addView(Stile.bottoneOro(this, "Fai il backup adesso") {
            val p = parola.text.toString()
            // Making a backup needs at least 6 characters, while restoring only needs a non-empty
            // passphrase.
            if (p.length < 6) { avvisa("La parola deve avere almeno 6 caratteri."); return@bottoneOro }
            conGoogle { token ->
                lavora("Preparo il backup…") {
                    val file = Backup.prepara(applicationContext, p, conMedia, conSito)
                    val porta = Media.peso(file.length())
                    dici("Carico su Google Drive ($porta)…")
                    // The local encrypted file is deleted whether or not the upload throws; any
                    // exception still reaches lavora, which turns it into the final message.
                    try { Backup.carica(applicationContext, token, file) } finally { file.delete() }
                    "Backup fatto: $porta su Google Drive."
                }
            }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = Stile.dp(this@BackupActivity, 10) })

        dentro.addView(Stile.bottoneContorno(this, "Riprendi le chat da un backup") {
            val p = parola.text.toString()
            if (p.isEmpty()) { avvisa("Scrivi la parola con cui hai fatto il backup."); return@bottoneContorno }
            Dialogo(this)
                .setMessage("Le chat e le note del backup prendono il posto di quelle che ci sono " +
                        "adesso su questo telefono. Il sito, se c'è, torna spento e non sostituisce un sito già presente. Continuare?")
                .setNegativeButton("Annulla", null)
                .setPositiveButton("Riprendi") { _, _ ->
                    conGoogle { token ->
                        lavora("Cerco il backup su Google Drive…") {
                            // Only the first entry returned by suDrive is used. An empty list
                            // throws Guasto, whose own message lavora shows to the user.
                            val ultimo = Backup.suDrive(token).firstOrNull()
                                ?: throw Backup.Guasto("Su questo account Google non c'è un backup di FroWay.")
                            dici("Scarico il backup (${Media.peso(ultimo.peso)})…")
                            // A fixed name in cacheDir means each download overwrites the previous
                            // one; the finally block removes it after the restore.
                            val file = File(cacheDir, "backup-scaricato.bin")
                            try {
                                Backup.scarica(token, ultimo, file)
                                dici("Apro il backup…")
                                val fatto = Backup.ripristina(applicationContext, file, p)
                                // The chats are always listed, the other parts only when restored,
                                // e.g. note=true, sito=false, impostazioni=3 gives "le chat, le
                                // note, le impostazioni".
                                val parti = listOfNotNull(
                                    "le chat",
                                    if (fatto.note) "le note" else null,
                                    if (fatto.sito) "il sito" else null,
                                    if (fatto.impostazioni > 0) "le impostazioni" else null,
                                ).joinToString(", ")
                                val avvisi = fatto.avvisi()
                                // This runs on the worker thread, so the warning dialog is posted
                                // to the UI thread and skipped if the activity is closing.
                                if (avvisi.isNotEmpty()) runOnUiThread {
                                    if (!isFinishing) Dialogo(this@BackupActivity).setTitle("Attenzione")
                                        .setMessage(avvisi.joinToString("\n\n")).setPositiveButton("Ho capito", null).show()
                                }
                                "Ripreso dal backup: $parti."
                            } finally { file.delete() }
                        }
                    }
                }
                .show()
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))

        corpo.addView(dentro)
    }

    private fun avvisa(t: String) {
        Lingua.toast(this, t, Toast.LENGTH_LONG).show()
    }

    /**
     * Can be called from the worker thread: the text change is posted to the UI thread and dropped
     * once the activity is finishing.
     */
    private fun dici(t: String) = runOnUiThread {
        if (!isFinishing) stato.text = t
    }

    /** Lavoro pesante su un filo a parte, con l'esito messo in stato e in un avviso: un backup dura. */
    private fun lavora(inizio: String, fai: () -> String) {
        // A call made while a job runs is ignored entirely, including its starting text.
        if (alLavoro) return
        alLavoro = true
        stato.text = inizio
        Thread {
            // Any exception from fai becomes the final message. Only a Guasto shows its own text;
            // everything else gets the generic connection message, and every failure is logged.
            val fine = runCatching { fai() }.getOrElse { e ->
                Log.w("FroWay", "backup non riuscito", e)
                if (e is Backup.Guasto) e.message ?: "Non riuscito: controlla la connessione e riprova."
                else "Non riuscito: controlla la connessione e riprova."
            }
            runOnUiThread {
                alLavoro = false
                // alLavoro is cleared before this check, so the flag is reset even when the screen
                // is closing.
                if (isFinishing) return@runOnUiThread
                stato.text = fine
                avvisa(fine)
            }
        }.start()
    }

    /** Chiede l'accesso a Drive. Se l'account non l'aveva già concesso,
     *  Google mostra una sua schermata e il token arriva in onActivityResult. */
    private fun conGoogle(poi: (String) -> Unit) {
        // The drive.appdata scope grants access only to the app's hidden folder on Drive, not the
        // user's visible files.
        val richiesta = AuthorizationRequest.builder()
            .setRequestedScopes(listOf(Scope("https://www.googleapis.com/auth/drive.appdata")))
            .build()
        Identity.getAuthorizationClient(this).authorize(richiesta)
            .addOnSuccessListener { dati ->
                val token = dati.accessToken
                // hasResolution is checked before the token. When consent is needed, the job is
                // stored and Google's screen is launched with CHIEDI_GOOGLE, so onActivityResult
                // can recognise the answer.
                if (dati.hasResolution()) {
                    runCatching {
                        dopoIlPermesso = poi
                        startIntentSenderForResult(dati.pendingIntent!!.intentSender, CHIEDI_GOOGLE, null, 0, 0, 0)
                    }.onFailure { avvisa("Non riesco ad aprire la richiesta di Google.") }
                } else if (token != null) {
                    // With consent already given, the job continues at once, without leaving this
                    // screen.
                    poi(token)
                } else {
                    avvisa("Google non ha dato il permesso di usare Drive.")
                }
            }
            .addOnFailureListener {
                Log.w("FroWay", "permesso Drive non ottenuto", it)
                avvisa("Google non ha dato il permesso di usare Drive.")
            }
    }

    @Deprecated("Activity semplice: niente libreria dei risultati")
    override fun onActivityResult(codice: Int, esito: Int, dati: Intent?) {
        super.onActivityResult(codice, esito, dati)
        // Results for any other request code are left to the superclass call above.
        if (codice != CHIEDI_GOOGLE) return
        val poi = dopoIlPermesso ?: return
        dopoIlPermesso = null
        // Any exception while reading the result, for example when dati is null, becomes a null
        // token and leads to the refusal message.
        val token = runCatching {
            Identity.getAuthorizationClient(this).getAuthorizationResultFromIntent(dati).accessToken
        }.getOrNull()
        if (esito == RESULT_OK && token != null) poi(token)
        else avvisa("Senza il permesso di Google il backup non si può fare.")
    }

    companion object {
        /**
         * Request code that ties the consent screen's result back to conGoogle.
         */
        private const val CHIEDI_GOOGLE = 81
    }
}
