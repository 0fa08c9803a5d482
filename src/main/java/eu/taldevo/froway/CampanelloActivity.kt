/*
 * Shows one campanello, picked by the id in the launching intent, and lets the user change it.
 * onCreate shows only a waiting note. onResume calls carica, which loads the list off the main
 * thread, keeps the matching entry in campanello and hands it to disegna; disegna rebuilds the
 * whole page from that copy. Edits sent to the server (the switch, name, messages, new token,
 * label, codes) run on a worker thread and redraw with the returned copy. AI and per-code
 * instructions are saved through Campanelli with the context, then the page is redrawn from the
 * copy already held.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.Toast
import eu.taldevo.accesso.Forziere
import org.json.JSONArray
import org.json.JSONObject

/**
 * Un campanello aperto dall'elenco: il suo QR e le scelte per cambiarlo.
 */
class CampanelloActivity : Activity() {

    /**
     * Created in onCreate, before onResume can run carica, and passed to every Campanelli call
     * that reaches the user's space.
     */
    private lateinit var forziere: Forziere

    /**
     * Holds the last copy that was loaded or returned by a successful edit. It stays null until
     * the first load finishes, and cambia does nothing while it is null.
     */
    private var campanello: Campanelli.Campanello? = null

    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        forziere = Forziere(this)
        // Waiting screen only: carica replaces it once the campanello arrives.
        val radice = pagina("Campanello")
        radice.addView(
            Stile.nota(this, "Un momento...").apply {
                gravity = Gravity.CENTER
                setPadding(0, Stile.dp(context, 48), 0, 0)
            }
        )
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, for example back from CartelloActivity, so the
        // visit count and the state are reloaded each time.
        carica()
    }

    private fun carica() {
        // A missing extra gives 0, so the lookup below finds something only if an entry really has
        // id 0.
        val id = intent.getIntExtra(ID, 0)
        Thread {
            val cam = try {
                // The whole list is fetched and searched by id. Any throwable, network errors
                // included, ends up as "not found".
                Campanelli.elenco(applicationContext, forziere).firstOrNull { it.id == id }
            } catch (_: Throwable) {
                null
            }
            runOnUiThread {
                // The activity may have been closed while the thread ran; touching its views or
                // toasting from it then is skipped.
                if (isFinishing) return@runOnUiThread
                if (cam == null) {
                    Lingua.toast(this, "Campanello non trovato.", Toast.LENGTH_LONG).show()
                    // Without a campanello there is nothing to show, so the page closes instead of
                    // staying on the waiting note.
                    finish()
                    return@runOnUiThread
                }
                campanello = cam
                disegna(cam)
            }
        }.start()
    }

    /**
     * Sends only the changed fields, e.g. {"attivo": false} or {"nome": "Portone"}, and expects
     * back a pair: the updated campanello, or null together with a message for the user.
     */
    private fun cambia(valori: JSONObject) {
        val cam = campanello ?: return
        Thread {
            val (aggiornato, motivo) = try {
                Campanelli.modifica(forziere, cam.id, valori)
            } catch (_: Throwable) {
                // Same shape as a refused change, so the destructuring above covers both the
                // exception and the refusal.
                null to "Non riesco a raggiungere il tuo spazio."
            }
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                if (aggiornato == null) {
                    Lingua.toast(this, motivo, Toast.LENGTH_LONG).show()
                    // Redrawing on failure puts the views back to the stored state; without it a
                    // switch the user flipped would stay flipped although nothing changed.
                    disegna(campanello ?: cam)
                } else {
                    campanello = aggiornato
                    disegna(aggiornato)
                }
            }
        }.start()
    }

    /**
     * Rebuilds every view from cam, so any change is shown by calling it again with the new copy
     * rather than patching single views.
     */
    private fun disegna(cam: Campanelli.Campanello) {
        val radice = pagina(cam.nome)
        // Il QR, grande, e sotto lo stato del campanello.
        radice.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(
                    Stile.dp(context, 16), Stile.dp(context, 20),
                    Stile.dp(context, 16), Stile.dp(context, 12)
                )
                addView(
                    ImageView(this@CampanelloActivity).apply {
                        // The bitmap is asked for at 600 and shown in a 220 dp square below.
                        setImageBitmap(Campanelli.qr(cam.indirizzo, 600))
                        // Spento, il QR si vede sbiadito.
                        alpha = if (cam.attivo) 1f else 0.25f
                    },
                    LinearLayout.LayoutParams(
                        Stile.dp(context, 220), Stile.dp(context, 220)
                    )
                )
                // Four cases: off wins over everything; then visite 0, exactly 1, or a count, e.g.
                // visite 3 gives "Hanno suonato 3 volte.".
                addView(
                    Stile.nota(
                        context,
                        if (!cam.attivo) {
                            "Spento: chi lo inquadra trova una pagina che non esiste."
                        } else if (cam.visite == 0) {
                            "Nessuno ha ancora suonato."
                        } else if (cam.visite == 1) {
                            "Ha suonato una persona."
                        } else {
                            "Hanno suonato ${cam.visite} volte."
                        }
                    ).apply {
                        gravity = Gravity.CENTER
                        setPadding(0, Stile.dp(context, 10), 0, 0)
                    }
                )
            }
        )

        // La stampa.
        radice.addView(
            voce(
                simbolo(R.drawable.ic_immagine),
                "Cartello da stampare",
                "Il QR con i tuoi testi e le tue immagini attorno, pronto per la stampante."
            ) {
                // CartelloActivity gets the id, the name and the address as extras, so it can lay
                // out the sign without loading the campanello again.
                startActivity(
                    Intent(this, CartelloActivity::class.java)
                        .putExtra("id", cam.id)
                        .putExtra("nome", cam.nome)
                        .putExtra("indirizzo", cam.indirizzo)
                )
            }
        )

        // Copia l'indirizzo negli appunti e lo condivide.
        radice.addView(
            voce(
                simbolo(R.drawable.ic_invia),
                "Condividi o copia l'indirizzo",
                "Lo stesso indirizzo che sta nel QR: chi lo apre suona."
            ) {
                // Copies to the clipboard first, then opens the share chooser, so the address is
                // in the clipboard even if the chooser is dismissed.
                val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("campanello", cam.indirizzo))
                startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, cam.indirizzo),
                        "Condividi l'indirizzo"
                    )
                )
            }
        )

        radice.addView(Aspetto.filo(this, 0))
        radice.addView(
            voce(
                simbolo(R.drawable.ic_campanello),
                "Acceso",
                "Spento, il QR resta attaccato ma non suona."
            ).also { c ->
                c.addView(
                    Switch(this).apply {
                        // Set before the listener is attached: the other way round, setting the
                        // initial state would fire cambia at every redraw.
                        isChecked = cam.attivo
                        // Each flip is sent right away; if the server refuses, cambia redraws and
                        // the switch goes back.
                        setOnCheckedChangeListener { _, on -> cambia(JSONObject().put("attivo", on)) }
                    }
                )
            }
        )

        radice.addView(
            voce(simbolo(R.drawable.ic_chat), "Cambia il nome", cam.nome) {
                val campo = EditText(this).apply {
                    setText(cam.nome)
                    setSelection(cam.nome.length)
                }
                Dialogo(this)
                    .setTitle("Nome del campanello")
                    .setView(campo)
                    .setNegativeButton("Annulla", null)
                    .setPositiveButton("Salva") { _, _ ->
                        val nome = campo.text.toString().trim()
                        // A blank name is dropped without a message, and the dialog closes anyway.
                        if (nome.isNotEmpty()) cambia(JSONObject().put("nome", nome))
                    }
                    .show()
            }
        )

        // The subtitle lists the question and the right and wrong answers only for campanelli that
        // ask for a code, matching the texts that testi finds.
        radice.addView(
            voce(
                simbolo(R.drawable.ic_faccina),
                "Cosa dice il campanello",
                "I messaggi che chi suona legge: il saluto" +
                    (if (cam.conCodice) ", la domanda, cosa rispondere al dato giusto e a quello sbagliato." else ".")
            ) { messaggi(cam) }
        )

        // Read from local settings, not from the server copy. The subtitle shows "@name" plus,
        // when the instructions are not blank, " · " and their first 60 characters with newlines
        // turned into spaces.
        val ai = Campanelli.aiDi(this, cam.id)
        // Chi risponde a chi suona: un'AI, con le istruzioni del campanello, o nessuna.
        radice.addView(
            voce(
                simbolo(R.drawable.ic_chat),
                "Risponde un'AI",
                if (ai == null) "Nessuna: a chi suona rispondi tu"
                else "@" + ai.nome + Campanelli.istruzioniDi(this, cam.id)
                    .takeIf { it.isNotBlank() }
                    ?.let { " · " + it.replace('\n', ' ').take(60) }.orEmpty()
            ) {
                // Only AIs marked pronta can be chosen; with none, the user is sent to create one
                // and no dialog opens.
                val disponibili = Assistenti.tutte(this).filter { it.pronta }
                if (disponibili.isEmpty()) {
                    Lingua.toast(this, "Prima crea un'AI: Nuova chat › Nuova AI.", Toast.LENGTH_LONG).show()
                    return@voce
                }
                // "Nessuna" takes index 0, so a picked position pos maps to disponibili[pos - 1].
                val scelte = listOf("Nessuna") + disponibili.map { "@" + it.nome }
                Dialogo(this)
                    .setTitle("Chi risponde a chi suona")
                    .setItems(scelte.toTypedArray()) { _, pos ->
                        if (pos == 0) {
                            // Empty id and instructions remove the AI. Only local settings change,
                            // so the page is redrawn from the same cam.
                            Campanelli.impostaAi(this, cam.id, "", "")
                            disegna(cam)
                            return@setItems
                        }
                        val scelto = disponibili[pos - 1]
                        val testo = EditText(this).apply {
                            // The field starts with the current instructions, so choosing an AI
                            // again keeps and edits them instead of starting from empty.
                            setText(Campanelli.istruzioniDi(context, cam.id))
                            hint = "Per esempio: sono fuori fino alle 18, i pacchi lasciali al bar di fronte"
                            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                                android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                                android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                            minLines = 3
                            maxLines = 8
                            gravity = Gravity.TOP
                        }
                        Dialogo(this)
                            .setTitle("Istruzioni per questo campanello")
                            .setView(testo)
                            .setMessage(
                                "@${scelto.nome} risponde a chi suona seguendo le sue istruzioni più " +
                                    "queste. Con chi suona non usa gli strumenti di SoWay. Risponde da " +
                                    "questo telefono: serve che sia acceso e in rete."
                            )
                            .setNegativeButton("Annulla", null)
                            .setPositiveButton("Salva") { _, _ ->
                                Campanelli.impostaAi(this, cam.id, scelto.id, testo.text.toString())
                                // Saved locally through Campanelli; cam is unchanged, and
                                // redrawing just picks up the new subtitle and the per-code entry
                                // below.
                                disegna(cam)
                            }
                            .show()
                    }
                    .setNegativeButton("Annulla", null)
                    .show()
            }
        )

        // Label and codes exist only for campanelli that ask for a code.
        if (cam.conCodice) {
            // Il nome del dato che chi suona deve scrivere.
            radice.addView(
                voce(simbolo(R.drawable.ic_file), "Il dato che chiede", cam.etichetta()) {
                    val campo = EditText(this).apply {
                        setText(cam.etichetta())
                        setSelection(text.length)
                        inputType = android.text.InputType.TYPE_CLASS_TEXT or
                            android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        // The label is capped at 40 characters while typing.
                        filters = arrayOf(InputFilter.LengthFilter(40))
                    }
                    // Qualche etichetta pronta sotto il campo.
                    val colonna = LinearLayout(this).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(Stile.dp(context, 20), Stile.dp(context, 8), Stile.dp(context, 20), 0)
                        addView(campo)
                        addView(etichettePronte(context, campo))
                    }
                    Dialogo(this)
                        .setTitle("Il nome del dato che chiede")
                        .setView(colonna)
                        .setNegativeButton("Annulla", null)
                        .setPositiveButton("Salva") { _, _ ->
                            val nome = campo.text.toString().trim()
                            // The dialog closes anyway; an empty label is never sent.
                            if (nome.isEmpty()) {
                                Lingua.toast(this, "Il nome non può essere vuoto.", Toast.LENGTH_SHORT).show()
                                return@setPositiveButton
                            }
                            // Unlike cambia, this passes the whole campanello to Campanelli. A
                            // refusal only shows the message and keeps the page as it is.
                            Thread {
                                val esito = try {
                                    Campanelli.cambiaEtichetta(forziere, cam, nome)
                                } catch (_: Throwable) {
                                    null to "Non riesco a raggiungere il tuo spazio."
                                }
                                runOnUiThread {
                                    val (aggiornato, motivo) = esito
                                    if (aggiornato == null) {
                                        Lingua.toast(this, motivo, Toast.LENGTH_LONG).show()
                                        return@runOnUiThread
                                    }
                                    campanello = aggiornato
                                    disegna(aggiornato)
                                }
                            }.start()
                        }
                        .show()
                }
            )
        }

        // The subtitle joins the codes with commas; with none, anything the visitor writes is
        // accepted, as the text says.
        if (cam.conCodice) {
            // I valori ammessi per il dato.
            radice.addView(
                voce(
                    simbolo(R.drawable.ic_lucchetto),
                    "Valori ammessi · " + cam.etichetta(),
                    cam.codici().joinToString(", ").ifBlank { "Nessuno: basta che scriva qualcosa" }
                ) {
                    val campo = EditText(this).apply {
                        setText(cam.codici().joinToString("\n"))
                        minLines = 3
                        inputType = android.text.InputType.TYPE_CLASS_TEXT or
                            android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    }
                    Dialogo(this)
                        .setTitle("${cam.etichetta()}: i valori ammessi, uno per riga")
                        .setView(campo)
                        .setNegativeButton("Annulla", null)
                        .setPositiveButton("Salva") { _, _ ->
                            val codici = codiciDa(campo.text.toString())
                            Thread {
                                val esito = try {
                                    Campanelli.cambiaCodici(forziere, cam, codici)
                                } catch (_: Throwable) {
                                    null to "Non riesco a raggiungere il tuo spazio."
                                }
                                runOnUiThread {
                                    val (aggiornato, motivo) = esito
                                    if (aggiornato == null) {
                                        Lingua.toast(this, motivo, Toast.LENGTH_LONG).show()
                                        return@runOnUiThread
                                    }
                                    campanello = aggiornato
                                    // The returned copy carries the new codes, so the summary and
                                    // the per-code entry below are rebuilt from it.
                                    disegna(aggiornato)
                                }
                            }.start()
                        }
                        .show()
                }
            )
        }

        // Le istruzioni di un singolo codice: la risposta in un modo proprio, a chi scrive
        // quella cosa. Ampliano le istruzioni del campanello, non le sostituiscono.
        if (cam.conCodice && ai != null && cam.codici().isNotEmpty()) {
            // Counts codes with non-blank instructions, e.g. 2 of 5 gives "2 su 5 hanno le loro";
            // with 0 the subtitle invites the user instead.
            val conto = cam.codici().count { Campanelli.istruzioniDelCodice(this, cam.id, it).isNotBlank() }
            radice.addView(
                voce(
                    simbolo(R.drawable.ic_chat),
                    "Istruzioni per ogni codice",
                    if (conto == 0) "A chi scrive un certo codice, @${ai.nome} può rispondere in un modo suo"
                    else "$conto su ${cam.codici().size} hanno le loro"
                ) {
                    // Taken once, so the position the dialog returns indexes the same list the
                    // items were built from.
                    val lista = cam.codici()
                    Dialogo(this)
                        .setTitle("Istruzioni per quale codice?")
                        .setItems(lista.map { codice ->
                            val istruzioni = Campanelli.istruzioniDelCodice(this, cam.id, codice)
                            // Each item shows the code and, if it has instructions, their first 40
                            // characters on the same line.
                            codice + (istruzioni.takeIf { it.isNotBlank() }
                                ?.let { "  ·  " + it.replace('\n', ' ').take(40) } ?: "")
                        }.toTypedArray()) { _, pos ->
                            val codice = lista[pos]
                            val testo = EditText(this).apply {
                                setText(Campanelli.istruzioniDelCodice(context, cam.id, codice))
                                hint = "Per esempio: l'ordine è pronto, si ritira al banco"
                                inputType = android.text.InputType.TYPE_CLASS_TEXT or
                                    android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                                    android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                                minLines = 3
                                maxLines = 8
                                gravity = Gravity.TOP
                            }
                            Dialogo(this)
                                .setTitle("Per chi scrive «$codice»")
                                .setView(testo)
                                .setMessage("Si aggiungono alle istruzioni del campanello, solo per chi " +
                                    "scrive questo codice.")
                                .setNegativeButton("Annulla", null)
                                .setPositiveButton("Salva") { _, _ ->
                                    Campanelli.impostaIstruzioniDelCodice(
                                        this, cam.id, codice, testo.text.toString()
                                    )
                                    // A local save like the AI one: cam is unchanged and the
                                    // redraw refreshes the count.
                                    disegna(cam)
                                }
                                .show()
                        }
                        .setNegativeButton("Chiudi", null)
                        .show()
                }
            )
        }

        radice.addView(Aspetto.filo(this, 0))
        radice.addView(
            voce(
                simbolo(R.drawable.ic_chiave),
                "Cambia la serratura",
                "Nasce un QR nuovo e quello stampato smette di funzionare: va ristampato."
            ) {
                // Asks for confirmation first. After "nuovo_gettone" the returned copy carries the
                // new address, and disegna draws the new QR from it.
                Dialogo(this)
                    .setMessage("Il QR che hai già stampato non funzionerà più. Continuare?")
                    .setNegativeButton("Annulla", null)
                    .setPositiveButton("Cambia") { _, _ ->
                        cambia(JSONObject().put("nuovo_gettone", true))
                    }
                    .show()
            }
        )
        radice.addView(
            voce(simbolo(R.drawable.ic_chiudi), "Elimina il campanello", "Sparisce insieme alle sue visite.") {
                Dialogo(this)
                    .setMessage("Eliminare «${cam.nome}» e le sue visite?")
                    .setNegativeButton("Annulla", null)
                    .setPositiveButton("Elimina") { _, _ ->
                        Thread {
                            // elimina answers with a boolean; an exception counts as false. Only
                            // on success does the page close, since the campanello no longer
                            // exists.
                            val ok = try {
                                Campanelli.elimina(forziere, cam.id)
                            } catch (_: Throwable) {
                                false
                            }
                            runOnUiThread {
                                if (ok) finish()
                                else Lingua.toast(this, "Non eliminato: riprova fra poco.", Toast.LENGTH_LONG).show()
                            }
                        }.start()
                    }
                    .show()
            }
        )
    }

    /** I testi modificabili dei passi: titolo, indice del passo e chiave del testo. */
    private fun testi(cam: Campanelli.Campanello): List<Triple<String, Int, String>> {
        // Collects, in step order, the texts the user may edit. Each entry holds a title, the
        // index of its step in passi and the key of the text inside that step.
        val out = ArrayList<Triple<String, Int, String>>()
        // Becomes true at the first "confronta". From then on every "rispondi" is the answer to a
        // right code.
        var dopoCodice = false
        for (i in 0 until cam.passi.length()) {
            // Entries that are not objects and unknown tipo values add nothing. For [rispondi,
            // chiedi, confronta, rispondi] the result is: greeting (0, testo), question (1,
            // domanda), wrong (2, se_sbagliato), exhausted (2, se_esaurito), right (3, testo).
            val p = cam.passi.optJSONObject(i) ?: continue
            when (p.optString("tipo")) {
                "rispondi" -> {
                    // Before any confronta, the first "rispondi" is the greeting and any later one
                    // is a plain "Messaggio", because a "testo" entry already exists.
                    out.add(
                        Triple(
                            if (dopoCodice) "Quando quello che scrive è giusto"
                            else if (out.any { it.third == "testo" }) "Messaggio"
                            else "Il saluto, appena inquadrano il QR",
                            i,
                            "testo"
                        )
                    )
                }
                "chiedi" -> out.add(Triple("La domanda", i, "domanda"))
                "confronta" -> {
                    out.add(Triple("Quando quello che scrive è sbagliato", i, "se_sbagliato"))
                    // One confronta step gives two entries with the same index and different keys.
                    out.add(Triple("Dopo troppi errori (la conversazione si chiude)", i, "se_esaurito"))
                    dopoCodice = true
                }
            }
        }
        return out
    }

    private fun messaggi(cam: Campanelli.Campanello) {
        val voci = testi(cam)
        Dialogo(this)
            .setTitle("Cosa dice il campanello")
            .setItems(
                voci.map { (titolo, pos, chiave) ->
                    "$titolo\n«" + cam.passi.getJSONObject(pos).optString(chiave) + "»"
                }.toTypedArray()
            ) { _, scelta ->
                val (titolo, pos, chiave) = voci[scelta]
                val campo = EditText(this).apply {
                    // Reads by index and key from the copy in cam; the edit starts from the stored
                    // text.
                    setText(cam.passi.getJSONObject(pos).optString(chiave))
                    minLines = 3
                    inputType = android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                        android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                }
                Dialogo(this)
                    .setTitle(titolo)
                    .setView(campo)
                    .setMessage(
                        if (cam.conCodice) "Puoi scrivere {etichetta} per il nome del dato " +
                            "(«${cam.etichetta()}»), {codice} per ripetere quello che ha scritto, " +
                            "e {campanello} per il nome del campanello."
                        else "Puoi scrivere {campanello} per il nome del campanello."
                    )
                    .setNegativeButton("Annulla", null)
                    .setPositiveButton("Salva") { _, _ ->
                        val testo = campo.text.toString().trim()
                        // An empty message is refused with a toast and nothing is sent.
                        if (testo.isEmpty()) {
                            Lingua.toast(this, "Il messaggio non può essere vuoto.", Toast.LENGTH_SHORT).show()
                            return@setPositiveButton
                        }
                        // Works on a copy made from the text form, so cam.passi is left unchanged
                        // if the server refuses; the whole array is then sent as "passi".
                        val passi = JSONArray(cam.passi.toString())
                        passi.getJSONObject(pos).put(chiave, testo)
                        cambia(JSONObject().put("passi", passi))
                    }
                    .show()
            }
            .setNegativeButton("Chiudi", null)
            .show()
    }

    companion object {
        /**
         * Key of the int extra that carica reads to pick the campanello.
         */
        const val ID = "id"
    }
}
