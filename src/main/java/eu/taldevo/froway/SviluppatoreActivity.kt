/*
 * Builds a developer options screen entirely in code, and closes it at once unless the developer
 * unlock is set. disegna fills the shared container corpo from top to bottom with read-only text
 * blocks (app, storage, encryption and room status), two switches that save their setting on every
 * toggle, and a list of tappable tools. Most tools pass a lambda that returns a String to inFondo.
 * inFondo runs it on a new thread, turns any exception into an error text and shows the result in
 * a dialog on the UI thread. The log viewer follows the same pattern: it reads on a worker thread
 * and then builds its dialog on the UI thread.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat

import eu.taldevo.chat.ChiaviDispositivo

import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL

import org.json.JSONObject

/**
 * Opzioni sviluppatore: stato dell'app, interruttori del cifrario nuovo e
 * strumenti di prova per cifratura, deposito e nodo.
 */
class SviluppatoreActivity : Activity() {

    /**
     * Assigned first thing in disegna. righe and azione append to it, so they must run after that
     * assignment, and the page order follows the call order.
     */
    private lateinit var corpo: LinearLayout

    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        // Senza sblocco la pagina non si apre.
        if (!Sviluppatore.sbloccato(this)) {
            // The return keeps disegna from building views for an activity that is already
            // finishing.
            finish()
            return
        }
        disegna()
    }

    // ── costruzione pagina ───────────────────────────────────────────────

    private fun disegna() {
        corpo = pagina("Opzioni sviluppatore")
        val versione = packageManager.getPackageInfo(packageName, 0)
        // PackageInfoCompat returns the full long version code on every API level, including the
        // major part on newer systems.
        val codice = PackageInfoCompat.getLongVersionCode(versione)
        val android = "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        val apparecchio = "${Build.MANUFACTURER} ${Build.MODEL}"
        val abi = Build.SUPPORTED_ABIS.joinToString()
        // Only the first 8 characters are shown, followed by an ellipsis. If the id call throws,
        // the line shows a dash instead.
        val idDisp = runCatching { ChiaviDispositivo.id(this).take(8) + "…" }
            .getOrDefault("—")

        righe("App", buildString {
            append("Versione 0.9.425491 ($codice) · release\n")
            append("Android $android · $apparecchio\n")
            append("Processore: $abi\n")
            append("Telefono sul deposito: $idDisp\n")
            append("Deposito: https://deposito.example")
        })

        // Spazio: dati dell'app e cache.
        righe("Spazio", buildString {
            // peso walks both trees on the UI thread while the page is being built, so a large
            // cache delays opening the page.
            append("Dati: ${mb(peso(filesDir))} · Cache: ${mb(peso(cacheDir))}\n")
            // Counts only the direct entries of the folder. listFiles returns null when the folder
            // is missing, which yields 0.
            val cacheWeb = File(filesDir, "myway_pagine").listFiles()?.size ?: 0
            append("Pagine MyWay in cache: $cacheWeb")
        })

        // Cifratura.
        righe("Cifratura", buildString {
            append(if (Cifrario.pronto()) Cifrario.versione() else "cifrario non presente").append("\n")
            val collaudo = Curve.perche
            // An empty reason from Curve.perche is displayed as passed; any other text is shown as
            // it is.
            append("Collaudo contro libsignal: ").append(collaudo.ifEmpty { "superato" }).append("\n")
            append("Curva in uso per le stanze: ").append(Curve.attuale().nome).append("\n")
            val impronta = ChiaviV2.mieImpronta(this@SviluppatoreActivity)
            append("Chiave v2 (Ed25519): ").append(impronta.ifEmpty { "non ancora creata" })
        })

        righe("Stanze segrete", buildString {
            append("Accese: ").append(if (Stanze.attive(this@SviluppatoreActivity)) "sì" else "no")
                .append(" · stanze salvate: ").append(Stanze.tutte(this@SviluppatoreActivity).size).append("\n")
            append("Ingresso in Tor: ").append(Ingresso.modo.name).append(" · Tor ")
                .append(Cipolla.avanzamento()).append("%")
        })

        // ── interruttori ────────────────────────────────────────────────

        corpo.addView(voce(
            simbolo(R.drawable.ic_lucchetto),
            "Cifrario nuovo per le stanze",
            "Spento, le stanze usano libsignal (stesso formato: si capiscono comunque)."
        ).apply {
            addView(Switch(this@SviluppatoreActivity).apply {
                // The state is read once when the page is built, so a change made elsewhere while
                // the page is open is not reflected here.
                isChecked = Sviluppatore.cifrarioNuovo(this@SviluppatoreActivity)
                // Each toggle is written through immediately; there is no confirm or undo step.
                setOnCheckedChangeListener { _, acceso ->
                    Sviluppatore.impostaCifrarioNuovo(this@SviluppatoreActivity, acceso)
                }
            })
        })

        corpo.addView(voce(
            simbolo(R.drawable.ic_lucchetto),
            "Messaggi col cifrario nuovo (v2)",
            "Fase 4, in prova: le chat a due con chi ha le chiavi v2 passano alla busta nuova (Olm + ML-KEM). Si ricevono sempre tutte e due. Una chat passata alla v2 resta v2."
        ).apply {
            // Same read-once and write-on-toggle pattern as the switch above.
            addView(Switch(this@SviluppatoreActivity).apply {
                isChecked = Sviluppatore.messaggiV2(this@SviluppatoreActivity)
                setOnCheckedChangeListener { _, acceso ->
                    Sviluppatore.impostaMessaggiV2(this@SviluppatoreActivity, acceso)
                }
            })
        })

        // ── strumenti ───────────────────────────────────────────────────

        azione("Ripeti il collaudo della cifratura", "200 giri incrociati libsignal / cifrario nuovo") {
            inFondo {
                // collauda returns an empty string when all 200 rounds agree, and otherwise a
                // description that is shown as it is.
                val dove = Curve.collauda(200)
                if (dove.isEmpty()) "Collaudo superato (200 giri)." else dove
            }
        }
        azione("Ripubblica le chiavi sul deposito", "Mazzo di sempre e blocco v2, adesso") {
            inFondo {
                Sigilli.pubblica(applicationContext, true)
                // The status is read back right after publishing. optInt gives 0 and optBoolean
                // gives false for missing keys, so an absent field shows as 0 or "no".
                val stato = Deposito.sigilli("stato", JSONObject())
                "Sul deposito: ${stato.optInt("in_deposito")} usa-e-getta, v2 " +
                    (if (stato.optBoolean("v2")) "sì" else "no") +
                    " con ${stato.optInt("in_deposito_v2")}"
            }
        }
        azione("Controlla le chiavi via Tor",
            "Le mie e quelle di qualche contatto, chieste al deposito senza dire chi sono") {
            inFondo { ControlloChiavi.giro(applicationContext, false) }
        }
        azione("Prova il deposito", "Quanto ci mette a rispondere") {
            inFondo {
                val t = System.currentTimeMillis()
                // trimEnd keeps the base address from ending in a slash, so the path is joined
                // with exactly one separator.
                val conn = URL("${"https://deposito.example".trimEnd('/')}/salute")
                    .openConnection() as HttpURLConnection
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                // Reading responseCode sends the request. The finally block disconnects even when
                // the request throws, and inFondo then reports the exception. Each timeout allows
                // up to 10 s, so a slow server can hold the worker thread for about 20 s.
                val codice = try { conn.responseCode } finally { conn.disconnect() }
                "Deposito: HTTP $codice in ${System.currentTimeMillis() - t} ms"
            }
        }
        azione("Prova del nodo di ingresso",
            "Nodo e telefono su questo dispositivo: deposito, WebRTC, poi Tor dal nodo") {
            inFondo {
                val ctx = applicationContext
                val ab = Nodo.provaSuQuesto(ctx)
                // Pausa prima di collegare il telefono al nodo.
                Thread.sleep(4_000)
                // The clock starts after the pause, so percorso measures only the time spent in
                // assicura.
                val t = System.currentTimeMillis()
                if (!Collegamento.assicura(ctx, ab)) {
                    // Returning early skips the channel test and abbinaNodo, so the Tor entry
                    // stays as it was.
                    return@inFondo "Il telefono non si è collegato al nodo (guarda il registro)."
                }
                val percorso = System.currentTimeMillis() - t
                // Il nodo prova ad aprire un canale verso il deposito.
                val ip = InetAddress.getByName(URL("https://deposito.example").host).hostAddress ?: ""
                val chCanale = Collegamento.canale(ip, 443)
                // A null channel means the node did not open it, and chiudi is called only when a
                // channel exists.
                val canale = chCanale?.let { "il nodo ha aperto $ip:443" }
                    ?: "il nodo NON ha aperto $ip:443"
                chCanale?.chiudi()
                // Da qui Tor passa dal nodo.
                Ingresso.abbinaNodo(ctx, ab)
                "Collegato al nodo in $percorso ms; $canale.\n" +
                    "Ora Tor passa dal nodo: apri una stanza per provarlo. " +
                    "«Finisci la prova del nodo» rimette tutto com'era."
            }
        }
        azione("Nodo di prova per un altro telefono",
            "Questo dispositivo fa da nodo anche con l'account: mostra il QR") {
            // Runs directly on the UI thread, not through inFondo, because it needs to show the QR
            // code straight away.
            val ab = Nodo.provaSuQuesto(applicationContext)
            // The same 260 dp value sets both the bitmap resolution and the size of the view, so
            // the code is not scaled.
            val dim = Stile.dp(this, 260)
            val col = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                addView(ImageView(this@SviluppatoreActivity).apply {
                    setImageBitmap(Campanelli.qr(ab.codice, dim))
                }, LinearLayout.LayoutParams(dim, dim))
                addView(TextView(this@SviluppatoreActivity).apply {
                    text = ab.codice
                    textSize = 11f
                    setTextIsSelectable(true)
                    setTextColor(ContextCompat.getColor(this@SviluppatoreActivity, R.color.froway_testo))
                })
            }
            Dialogo(this, R.style.Dialogo)
                .setTitle("Nodo di prova").setView(col)
                .setPositiveButton("OK", null).show()
        }
        azione("Finisci la prova del nodo", "Spegne il nodo di prova e toglie l'abbinamento") {
            // Undoes the node test: it removes the test node first and then the pairing set up by
            // abbinaNodo.
            Nodo.distruggi(this)
            Ingresso.togliNodo(this)
            Lingua.toast(this, "Prova finita.", Toast.LENGTH_SHORT).show()
        }
        azione("Registro dell'app", "Le ultime 800 righe del registro di FroWay: da copiare o condividere") {
            registro()
        }
        azione("Svuota la cache", "Immagini, pagine di MyWay, file temporanei (niente chat né chiavi)") {
            inFondo {
                // Measured before anything is deleted, so the message reports the size found
                // beforehand.
                val prima = peso(cacheDir) + peso(File(filesDir, "myway_pagine"))
                // Deletes each entry inside cacheDir but keeps the directory itself. The pages
                // folder under filesDir is removed as a whole.
                cacheDir.listFiles()?.forEach { it.deleteRecursively() }
                File(filesDir, "myway_pagine").deleteRecursively()
                "Liberati ${mb(prima)}."
            }
        }
        azione("Nascondi le opzioni sviluppatore", "Si risbloccano toccando 7 volte la versione") {
            // Locks the page again and then leaves it, so the next visit fails the check in
            // onCreate.
            Sviluppatore.blocca(this)
            finish()
        }
    }

    // ── pezzi di costruzione ─────────────────────────────────────────────

    private fun righe(titolo: String, testo: String) {
        corpo.addView(Stile.etichetta(this, titolo).apply {
            // Adds space above each heading to separate the sections, with a small gap below it.
            setPadding(Stile.dp(context, 16), Stile.dp(context, 18), 0, Stile.dp(context, 4))
        })
        corpo.addView(TextView(this).apply {
            text = testo
            textSize = 13f
            setTextIsSelectable(true)
            typeface = Typeface.MONOSPACE
            setTextColor(ContextCompat.getColor(context, R.color.froway_testo))
            setPadding(Stile.dp(context, 16), 0, Stile.dp(context, 16), 0)
        })
    }

    private fun azione(titolo: String, sotto: String, vai: () -> Unit) {
        // Every tool row uses the same key icon; the tap simply runs vai.
        corpo.addView(voce(simbolo(R.drawable.ic_chiave), titolo, sotto) { vai() })
    }

    /** Lavoro di rete e di disco fuori dal thread principale, risultato in un popup. */
    private fun inFondo(lavoro: () -> String) {
        // Shown before the thread starts so that a tap gets immediate feedback.
        Lingua.toast(this, "Un momento…", Toast.LENGTH_SHORT).show()
        Thread {
            // runCatching catches every Throwable. For example, a failed DNS lookup becomes
            // "Errore: UnknownHostException: …" instead of crashing the thread.
            val esito = runCatching { lavoro() }
                .getOrElse { "Errore: ${it.javaClass.simpleName}: ${it.message}" }
            runOnUiThread {
                // The result arrives later, so this check stops a dialog from being attached to an
                // activity that has already closed.
                if (isFinishing || isDestroyed) return@runOnUiThread
                Dialogo(this, R.style.Dialogo)
                    .setMessage(esito)
                    .setPositiveButton("OK", null).show()
            }
        }.start()
    }

    /**
     * Sums file lengths recursively. A directory that cannot be listed counts as 0, and a file
     * that does not exist reports length 0.
     */
    private fun peso(f: File): Long =
        if (f.isDirectory) (f.listFiles()?.sumOf { peso(it) } ?: 0L) else f.length()

    /**
     * 1,048,576 is 2^20, so 5,242,880 bytes gives "5.0 MB". format uses the default locale, so the
     * decimal separator may be a comma.
     */
    private fun mb(b: Long) = "%.1f MB".format(b / 1_048_576.0)

    /** Ultime righe del registro di FroWay, da copiare o condividere. */
    private fun registro() {
        Thread {
            val testo = runCatching {
                // -d prints the buffer and exits, -t 800 keeps the last 800 lines, and --pid
                // limits the output to this app's process.
                val processo = Runtime.getRuntime().exec(
                    arrayOf("logcat", "-d", "-v", "time", "-t", "800",
                        "--pid=${android.os.Process.myPid()}")
                )
                try {
                    // Reads the whole output before destroy runs in the finally block, which ends
                    // the process even if reading fails.
                    processo.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    processo.destroy()
                }
            }.getOrElse { "Registro non leggibile: ${it.message}" }
            runOnUiThread {
                val vista = TextView(this).apply {
                    // A blank result is replaced by a visible placeholder so the dialog is never
                    // empty.
                    text = testo.ifBlank { "(vuoto)" }
                    textSize = 10f
                    typeface = Typeface.MONOSPACE
                    setTextIsSelectable(true)
                    setPadding(Stile.dp(context, 12), Stile.dp(context, 12), Stile.dp(context, 12), Stile.dp(context, 12))
                }
                Dialogo(this, R.style.Dialogo)
                    .setTitle("Registro")
                    .setView(ScrollView(this).apply {
                        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with height
                        // following the text.
                        addView(vista, LinearLayout.LayoutParams(-1, -2))
                    })
                    .setNegativeButton("Chiudi", null)
                    .setPositiveButton("Condividi") { _, _ ->
                        runCatching {
                            // takeLast keeps the newest 90,000 characters, since the log ends with
                            // its most recent lines. runCatching ignores a failure to start the
                            // chooser.
                            startActivity(Intent.createChooser(
                                Intent(Intent.ACTION_SEND).setType("text/plain")
                                    .putExtra(Intent.EXTRA_SUBJECT, "Registro FroWay 0.9.425491")
                                    .putExtra(Intent.EXTRA_TEXT, testo.takeLast(90_000)),
                                "Condividi il registro"
                            ))
                        }
                    }.show()
            }
        }.start()
    }
}
