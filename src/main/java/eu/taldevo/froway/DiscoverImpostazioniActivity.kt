/*
 * Builds the Discover settings screen entirely in code: onCreate creates the page through disegna,
 * and aggiorna empties corpo and rebuilds every control from the current Karakeep state. Because
 * of this, every action that changes that state (unlink, check, connect) ends by calling aggiorna.
 * The screen has two branches: a connected Karakeep gets panel, password, test and unlink buttons,
 * and otherwise it offers the cloud purchase, a purchase check, a self-hosted connection and a
 * switch to stop being asked on each ♥. Network calls (Karakeep.dalCloud, Karakeep.prova,
 * Spazio.chiama) run on plain threads and return to the UI with runOnUiThread.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.Toast
import androidx.core.content.ContextCompat
import eu.taldevo.accesso.Forziere
import org.json.JSONObject

// Le impostazioni di Discover: il cerca e il Karakeep dove finiscono i ♥.

class DiscoverImpostazioniActivity : Activity() {
    /**
     * The column that pagina returns in disegna; aggiorna clears it and fills it again, and
     * onResume checks isInitialized before touching it.
     */
    private lateinit var corpo: LinearLayout

    override fun onCreate(salvato: Bundle?) {
        super.onCreate(salvato)
        disegna()
    }

    /**
     * This also runs right after onCreate, so on first show aggiorna runs twice, which is harmless
     * because it always starts from an empty corpo.
     */
    override fun onResume() {
        super.onResume()
        // Al rientro si ridisegna, così un Karakeep appena attivato si vede subito.
        if (::corpo.isInitialized) aggiorna()
        // Niente attivo in locale: chiedi al cloud se ce n'è uno per l'account.
        if (!Karakeep.attivo(this)) {
            // The activity is kept in a variable so the background thread can check isFinishing
            // before touching views once the answer arrives.
            val schermo = this
            Thread {
                // Only the answer "attivo" changes anything here; every other answer, null
                // included, is ignored silently.
                if (Karakeep.dalCloud(applicationContext) == "attivo")
                    runOnUiThread {
                        if (schermo.isFinishing) return@runOnUiThread
                        aggiorna()
                        Lingua.toast(schermo,
                            "Karakeep è attivo: i tuoi ♥ finiscono lì.", Toast.LENGTH_LONG)
                            .show()
                    }
            }.start()
        }
    }

    private fun disegna() {
        corpo = pagina("Impostazioni di Discover")
        aggiorna()
    }

    private fun aggiorna() {
        corpo.removeAllViews()

        // One inner column holds the whole page, with 16 dp padding at the sides, 8 dp on top and
        // 24 dp at the bottom.
        corpo.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Stile.dp(this@DiscoverImpostazioniActivity, 16), Stile.dp(this@DiscoverImpostazioniActivity, 8),
                Stile.dp(this@DiscoverImpostazioniActivity, 16), Stile.dp(this@DiscoverImpostazioniActivity, 24))

            aggiungiTitolo(this, "Il cerca")
            aggiungiNota(this, "Il cerca in cima a Discover guarda nei post del tuo feed, nel cerca di taldevo.eu e, se è collegato, in Karakeep.")
            addView(Switch(this@DiscoverImpostazioniActivity).apply {
                text = "Cerca anche nei miei preferiti di Karakeep"
                // The stored value is set before the listener is attached, so showing the current
                // state does not write it back through scegliNelCerca.
                isChecked = Karakeep.nelCerca(this@DiscoverImpostazioniActivity)
                setTextColor(ContextCompat.getColor(this@DiscoverImpostazioniActivity, R.color.froway_testo))
                setOnCheckedChangeListener { _, acceso ->
                    Karakeep.scegliNelCerca(this@DiscoverImpostazioniActivity, acceso)
                }
            })

            aggiungiTitolo(this, "Karakeep: i tuoi Mi piace")
            if (Karakeep.attivo(this@DiscoverImpostazioniActivity)) {
                aggiungiNota(this,
                    "Collegato a ${Karakeep.indirizzo(this@DiscoverImpostazioniActivity).removePrefix("https://")}" +
                        (if (Karakeep.email(this@DiscoverImpostazioniActivity).isNotBlank())
                            " come ${Karakeep.email(this@DiscoverImpostazioniActivity)}" else "") +
                        ". Ogni ♥ che metti in MyWay finisce nei tuoi preferiti, " +
                        "con la pagina salvata e le etichette.")
                // The login reminder appears only when a panel password is stored; the site opens
                // in both cases.
                aggiungiBottone(this, "Apri il pannello di Karakeep", primario = true) {
                    if (Karakeep.password(this@DiscoverImpostazioniActivity).isNotBlank())
                        Lingua.toast(this@DiscoverImpostazioniActivity,
                            "Per entrare: ${Karakeep.email(this@DiscoverImpostazioniActivity)} " +
                                "e la password che trovi qui sotto.",
                            Toast.LENGTH_LONG).show()
                    MyWay.apriSito(this@DiscoverImpostazioniActivity,
                        Karakeep.indirizzo(this@DiscoverImpostazioniActivity), "Karakeep")
                }
                // The password button exists only for accounts with a stored password.
                if (Karakeep.password(this@DiscoverImpostazioniActivity).isNotBlank())
                    aggiungiBottone(this, "Mostra la password del pannello") {
                        Dialogo(this@DiscoverImpostazioniActivity)
                            .setTitle("Karakeep")
                            .setMessage("Email: ${Karakeep.email(this@DiscoverImpostazioniActivity)}\n" +
                                "Password: ${Karakeep.password(this@DiscoverImpostazioniActivity)}\n\n" +
                                "Cambiala dal pannello, se vuoi.")
                            .setPositiveButton("Copia") { _, _ ->
                                val cb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                                // The Copia button puts the stored password on the clipboard as
                                // plain text with the label "password".
                                cb.setPrimaryClip(ClipData.newPlainText(
                                    "password", Karakeep.password(this@DiscoverImpostazioniActivity)))
                            }
                            .setNegativeButton("Chiudi", null)
                            .show()
                    }
                aggiungiBottone(this, "Prova il collegamento") {
                    // runCatching turns any failure of Karakeep.prova into the toast "Non va:
                    // <message>"; on success the toast shows the value prova returned as the
                    // account.
                    Thread {
                        val esito = runCatching { Karakeep.prova(this@DiscoverImpostazioniActivity) }
                        runOnUiThread {
                            Lingua.toast(this@DiscoverImpostazioniActivity,
                                esito.exceptionOrNull()?.let { "Non va: ${it.message}" }
                                    ?: "Funziona: account «${esito.getOrNull()}».",
                                Toast.LENGTH_LONG).show()
                        }
                    }.start()
                }
                // Unlinking changes which branch applies, so the page is rebuilt at once.
                aggiungiBottone(this, "Scollega") {
                    Karakeep.scollega(this@DiscoverImpostazioniActivity)
                    aggiorna()
                }
            } else {
                aggiungiNota(this,
                    "Karakeep conserva le pagine che ti piacciono: ogni ♥ in MyWay " +
                        "diventa un preferito, con la copia della pagina, le etichette " +
                        "messe dall'AI e la ricerca. Puoi averlo in due modi.")
                aggiungiTitolo(this, "Nel nostro cloud (consigliato)")
                aggiungiNota(this,
                    "Un account tuo su karakeep.taldevo.eu, pronto subito, " +
                        "con i backup e gli aggiornamenti fatti da noi. " +
                        "2,90 € al mese oppure 29 € all'anno, si rinnova da solo " +
                        "e lo disdici quando vuoi.")
                aggiungiBottone(this, "Attiva nel cloud", primario = true) { compra() }
                // There are four outcomes of dalCloud: "attivo", "in_attesa", null when there was
                // no answer, and anything else, which means no active Karakeep. aggiorna follows
                // the toast so that an account that is now active switches the page to the
                // connected branch.
                aggiungiBottone(this, "Ho già comprato: controlla") {
                    Thread {
                        val stato = Karakeep.dalCloud(this@DiscoverImpostazioniActivity)
                        runOnUiThread {
                            Lingua.toast(this@DiscoverImpostazioniActivity,
                                when (stato) {
                                    "attivo" -> "Karakeep è attivo."
                                    "in_attesa" -> "Il pagamento c'è: lo stiamo preparando, ci vuole un minuto."
                                    null -> "Non riesco a chiedere a SoWay: sei entrato col tuo account?"
                                    else -> "Non c'è ancora un Karakeep attivo per il tuo account."
                                }, Toast.LENGTH_LONG).show()
                            aggiorna()
                        }
                    }.start()
                }
                aggiungiTitolo(this, "Sul telefono o su un tuo server")
                aggiungiNota(this,
                    "Se hai già un Karakeep (sul tuo PC, su un tuo server o sul " +
                        "telefono), collegalo: servono il suo indirizzo e una chiave " +
                        "API (nel pannello: Impostazioni → Chiavi API).")
                aggiungiBottone(this, "Collega il mio Karakeep") { collegaProprio() }
                // The switch is given full width and a 14 dp top margin to set it apart from the
                // button above; as with the search switch, its state is set before the listener.
                addView(Switch(this@DiscoverImpostazioniActivity).apply {
                    text = "Non chiedermelo quando metto un ♥"
                    isChecked = Karakeep.rifiutato(this@DiscoverImpostazioniActivity)
                    setTextColor(ContextCompat.getColor(this@DiscoverImpostazioniActivity, R.color.froway_testo))
                    setOnCheckedChangeListener { _, acceso ->
                        Karakeep.rifiuta(this@DiscoverImpostazioniActivity, acceso)
                    }
                },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        topMargin = Stile.dp(this@DiscoverImpostazioniActivity, 14)
                    })
            }
        })
    }

    /**
     * Asks Spazio for a purchase link, sending "chat_karakeep" with {"compra": true} and
     * credentials from Forziere; any failure in the call or in parsing the JSON leaves risposta
     * null.
     */
    private fun compra() {
        // Chiede a Spazio il link per comprare Karakeep nel cloud.
        val schermo = this
        Thread {
            val risposta = runCatching {
                JSONObject(Spazio.chiama(Forziere(schermo), "chat_karakeep", JSONObject().put("compra", true)))
            }.getOrNull()
            // optString gives "" for a missing key and orEmpty covers a null response, so url is
            // never null.
            val url = risposta?.optString("compra_url").orEmpty()
            runOnUiThread {
                if (url.startsWith("https://"))
                    MyWay.apriSito(schermo, url, "Karakeep nel cloud")
                else Lingua.toast(schermo, risposta?.let { r ->
                    r.optString("errore").takeIf { it.isNotBlank() }
                } ?: "Per comprarlo serve l'accesso col tuo account SoWay (dalle impostazioni di FroWay).",
                    Toast.LENGTH_LONG).show()
            }
        }.start()
    }

    /**
     * The dialog has two single-line fields, the address as URI input and the key hidden as a
     * password.
     */
    private fun collegaProprio() {
        val campo = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Stile.dp(this@DiscoverImpostazioniActivity, 20), Stile.dp(this@DiscoverImpostazioniActivity, 8), Stile.dp(this@DiscoverImpostazioniActivity, 20), 0)
        }
        val indirizzo = EditText(this).apply {
            hint = "https://il-tuo-karakeep"
            setSingleLine(true)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        val chiave = EditText(this).apply {
            hint = "Chiave API"
            setSingleLine(true)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        campo.addView(indirizzo)
        campo.addView(chiave)
        val schermo = this
        Dialogo(this)
            .setTitle("Collega il tuo Karakeep")
            .setView(campo)
            .setNegativeButton("Annulla", null)
            .setPositiveButton("Collega") { _, _ ->
                val url = indirizzo.text.toString().trim().let {
                    if (it.startsWith("http")) it else "https://$it"
                }
                // The settings are saved first because prova reads them from storage. If the test
                // fails, scollega removes them again, so a connection that did not work is not
                // left saved.
                Karakeep.collega(this, url, chiave.text.toString())
                Thread {
                    val esito = runCatching { Karakeep.prova(schermo) }
                    runOnUiThread {
                        if (esito.isFailure) Karakeep.scollega(schermo)
                        Lingua.toast(
                            schermo,
                            esito.exceptionOrNull()?.let { "Non collegato: ${it.message}" }
                                ?: "Collegato: account «${esito.getOrNull()}».",
                            Toast.LENGTH_LONG
                        ).show()
                        aggiorna()
                    }
                }.start()
            }
            .show()
    }
}

/**
 * A section title, with 18 dp of padding above and 6 dp below.
 */
private fun DiscoverImpostazioniActivity.aggiungiTitolo(
    parent: LinearLayout, testo: String) {
    parent.addView(Stile.etichetta(this, testo).apply {
        setPadding(0, Stile.dp(this@aggiungiTitolo, 18), 0, Stile.dp(this@aggiungiTitolo, 6))
    })
}

private fun DiscoverImpostazioniActivity.aggiungiNota(
    parent: LinearLayout, testo: String) {
    parent.addView(Stile.nota(this, testo))
}

/**
 * primario picks the gold button over the outlined one; every button gets full width and a 10 dp
 * top margin.
 */
private fun DiscoverImpostazioniActivity.aggiungiBottone(
    parent: LinearLayout, testo: String, primario: Boolean = false,
    onClick: () -> Unit) {
    val b = if (primario) Stile.bottoneOro(this, testo, onClick)
    else Stile.bottoneContorno(this, testo, onClick)
    parent.addView(b, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        topMargin = Stile.dp(this@aggiungiBottone, 10)
    })
}
