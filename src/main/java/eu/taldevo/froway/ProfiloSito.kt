/*
 * Shows a dialog for editing a site's name, bio, logo, banner and theme, prefilled from the site's
 * local SQLite settings, and sends the changes to the site's admin panel. `apri` reads the current
 * values through `leggi` and builds the form. Tapping an image label starts a picker, and the host
 * activity must forward its result to `risultato`, which stores the chosen Uri in shared fields.
 * Pressing Salva passes only the changed text fields to `salva`. On a worker thread, `salva` posts
 * the text fields and then each image, stops at the first failure found by `controlla`, and
 * reports back on the UI thread.
 */
package eu.taldevo.froway

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject

/**
 * Modifica il profilo del proprio sito: nome, bio, logo, banner e tema.
 *
 * I dati si leggono dal database del sito: se non c'e' o non si legge, la finestra non si apre.
 * Le modifiche si mandano al pannello del sito.
 */
class ProfiloSito(
    private val activity: Activity,
    private val sito: String,
    private val stile: Int = 0,
    private val fatto: () -> Unit = {},
) {
    // Set only by `risultato`; null means keep the current logo, so `salva` skips its upload.
    private var logo: Uri? = null

    private var banner: Uri? = null

    // Created in `apri`, so `risultato` only updates the label text after the dialog has been
    // built.
    private var etichettaLogo: TextView? = null

    private var etichettaBanner: TextView? = null

    private fun dp(v: Int) = Stile.dp(activity, v)

    fun apri() {
        // When `leggi` returns null (no database file, or a read error), only the toast is shown
        // and no dialog opens.
        val dati = leggi(activity, sito) ?: return Lingua.toast(activity, "Il sito non c'è ancora.", Toast.LENGTH_SHORT).show()
        // Same order as `TEMI.values` in the spinner, so a spinner position maps back to its theme
        // key through this list.
        val chiavi = TEMI.keys.toList()
        val contenuto = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
        }
        fun etichetta(t: String) = contenuto.addView(
            TextView(activity).apply {
                text = t
                textSize = 12f
                alpha = 0.7f
                setPadding(0, dp(12), 0, dp(2))
            },
        )
        etichetta("Nome")
        val nome = EditText(activity).apply {
            setText(dati.nome)
            isSingleLine = true
        }
        contenuto.addView(nome, LinearLayout.LayoutParams(-1, -2))
        etichetta("Bio · in cima al sito")
        val bio = EditText(activity).apply {
            setText(dati.bio)
            minLines = 2
            maxLines = 5
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        contenuto.addView(bio, LinearLayout.LayoutParams(-1, -2))
        etichetta("Immagini")
        etichettaLogo = TextView(activity).apply {
            text = if (dati.logo.isBlank()) "＋ Logo (foto del profilo)" else "✓ Logo · tocca per cambiarlo"
            textSize = 15f
            setPadding(0, dp(10), 0, dp(10))
            setOnClickListener { scegli(LOGO) }
        }
        contenuto.addView(etichettaLogo)
        etichettaBanner = TextView(activity).apply {
            text = if (dati.banner.isBlank()) "＋ Banner (l'immagine larga in cima, su YouTube quella del canale)" else "✓ Banner · tocca per cambiarlo"
            textSize = 15f
            setPadding(0, dp(10), 0, dp(10))
            setOnClickListener { scegli(BANNER) }
        }
        contenuto.addView(etichettaBanner)
        etichetta("Tema del sito")
        val tema = Spinner(activity).apply {
            adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, TEMI.values.toList())
            // An unknown stored theme gives indexOf -1, which is coerced to 0 and selects
            // "classico".
            setSelection(chiavi.indexOf(dati.tema).coerceAtLeast(0))
        }
        contenuto.addView(tema, LinearLayout.LayoutParams(-1, -2))
        // A `stile` of 0 uses Dialogo's default constructor.
        val d = if (stile != 0) Dialogo(activity, stile) else Dialogo(activity)
        d.setTitle("Modifica profilo")
            .setView(ScrollView(activity).apply { addView(contenuto) })
            .setNegativeButton("Annulla", null)
            .setPositiveButton("Salva") { _, _ ->
                val campi = buildMap {
                    // Only trimmed values that differ from the stored ones are sent, so a form
                    // left untouched produces an empty map.
                    if (nome.text.toString().trim() != dati.nome) put("site_name", nome.text.toString().trim())
                    if (bio.text.toString().trim() != dati.bio) put("description", bio.text.toString().trim())
                    val t = chiavi[tema.selectedItemPosition]
                    if (t != dati.tema) put("theme", t)
                }
                salva(campi)
            }
            .show()
    }

    /** L'id va tenuto da chi crea la finestra: startActivityForResult arriva alla `activity`. */
    private fun scegli(quale: Int) = runCatching {
        // A failure to start the picker, such as no app handling the intent, is caught and
        // ignored.
        activity.startActivityForResult(
            Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "image/*"
                addCategory(Intent.CATEGORY_OPENABLE)
            },
            quale,
        )
    }

    /**
     * Da collegare al `onActivityResult` della `activity`. true se il codice era il proprio.
     */
    fun risultato(codice: Int, esito: Int, dati: Intent?): Boolean {
        // Other request codes belong to the host, so returning false lets it handle them.
        if (codice != LOGO && codice != BANNER) return false
        // A cancelled pick or one without data still counts as handled, but it keeps the previous
        // choice.
        val uri = dati?.data?.takeIf { esito == Activity.RESULT_OK } ?: return true
        if (codice == LOGO) {
            logo = uri
            etichettaLogo?.text = "✓ Logo nuovo scelto"
        } else {
            banner = uri
            etichettaBanner?.text = "✓ Banner nuovo scelto"
        }
        return true
    }

    private fun salva(campi: Map<String, String>) {
        val app = activity.applicationContext
        // The shared fields are copied on the UI thread before the worker thread reads them.
        val nuovoLogo = logo
        val nuovoBanner = banner
        // With nothing changed, no request is made and neither the toast nor `fatto` runs.
        if (campi.isEmpty() && nuovoLogo == null && nuovoBanner == null) return
        Thread {
            val errore = runCatching {
                // The text fields go first; if this request fails, `error` skips every image
                // upload.
                if (campi.isNotEmpty()) controlla(SitoSegreto.pannello(app, sito, "/admin/profilo", campi))
                // Each image is sent as its own request with no text fields, logo before banner.
                for ((uri, campo) in listOf(nuovoLogo to "logo_upload", nuovoBanner to "banner_upload")) {
                    if (uri == null) continue
                    val tipo = app.contentResolver.getType(uri).orEmpty()
                    // The extension comes from the MIME type, e.g. "image/webp" gives webp; a null
                    // or other type gives jpg.
                    val estensione = when {
                        "png" in tipo -> "png"
                        "webp" in tipo -> "webp"
                        else -> "jpg"
                    }
                    val bytes = app.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: error("non riesco a leggere l'immagine")
                    // The limit is 15 × 1024 × 1024 = 15728640 bytes; a larger file stops here,
                    // after any earlier requests have already been sent.
                    if (bytes.size > 15 * 1024 * 1024) error("l'immagine supera 15 MB")
                    controlla(
                        SitoSegreto.pannello(
                            app, sito, "/admin/profilo", emptyMap(),
                            Triple(campo, "${campo.removeSuffix("_upload")}.$estensione", bytes),
                        ),
                    )
                }
                // Per il sito "web" si svuota il deposito, senza badare agli errori.
                if (sito == "web") runCatching { Deposito.sito("svuota") }
            }.exceptionOrNull()?.message
            activity.runOnUiThread {
                // `fatto` runs only when every step succeeded; otherwise the toast shows the first
                // exception's message.
                Lingua.toast(activity, errore?.let { "Non salvato: $it" } ?: "Profilo salvato.", Toast.LENGTH_LONG).show()
                if (errore == null) fatto()
            }
        }.start()
    }

    private fun controlla(r: Triple<Int, String, String>) {
        // Any status outside 2xx becomes an error. Its message is the non-blank "error" field of a
        // JSON body, or else the status, e.g. "il sito ha risposto 500".
        if (r.first !in 200..299) {
            error(
                runCatching { JSONObject(r.third).optString("error").ifBlank { null } }.getOrNull()
                    ?: "il sito ha risposto ${r.first}",
            )
        }
    }

    /** Quello che sta oggi nel database del sito. */
    class Dati(val nome: String, val bio: String, val logo: String, val banner: String, val tema: String)

    companion object {
        // Codici di richiesta per la scelta delle immagini.
        const val LOGO = 71
        /**
         * Handled together with LOGO by `risultato`; any other code is left to the host.
         */
        const val BANNER = 72

        /**
         * Insertion order is kept, which the spinner positions in `apri` rely on.
         */
        val TEMI = linkedMapOf(
            "classico" to "Classico",
            "moderno" to "Moderno",
            "instagram" to "Come Instagram",
            "facebook" to "Come Facebook",
            "youtube" to "Come YouTube",
            "tiktok" to "Come TikTok",
        )

        /** Legge i dati dal database del sito; null se non c'e' o non si legge. */
        fun leggi(ctx: Context, sito: String): Dati? {
            return runCatching {
                val f = SitoSegreto.database(ctx, sito)
                // This return leaves `leggi` directly with null, without going through
                // runCatching.
                if (!f.isFile) return null
                SQLiteDatabase.openDatabase(f.path, null, SQLiteDatabase.OPEN_READONLY).use {
                    val righe = HashMap<String, String>()
                    it.rawQuery(
                        "SELECT key, value FROM settings WHERE key IN ('site_name','description','logo','banner','theme')",
                        null,
                    ).use { c -> while (c.moveToNext()) righe[c.getString(0)] = c.getString(1).orEmpty() }
                    Dati(
                        nome = righe["site_name"].orEmpty(),
                        bio = righe["description"].orEmpty(),
                        logo = righe["logo"].orEmpty(),
                        banner = righe["banner"].orEmpty(),
                        tema = righe["theme"].orEmpty().ifBlank { "classico" },
                    )
                }
            }.getOrNull()
        }
    }
}
