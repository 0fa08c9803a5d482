/*
 * Edits one AI assistant record, either an existing one found by the id in the launching intent or
 * a fresh one. The record is immutable, so every change replaces `ai` with a `copy()`. `disegna`
 * then rebuilds every row and field from it, which is why nearly every dialog callback ends by
 * updating `ai` and calling `disegna`. The two text fields are not bound to `ai`, so `raccogli`
 * copies their text in before any action that redraws. Model listing, tool listing, the `MERIDIAN`
 * status check and the `Casa` test run on plain threads and return to the UI thread only if the
 * activity is not finishing. The record itself is stored only by `salva`, but provider keys and
 * `Casa` settings are written as soon as their dialogs confirm.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.Switch
import android.widget.Toast

import eu.taldevo.accesso.Forziere
import eu.taldevo.chat.PersonaChat

import org.json.JSONArray
import org.json.JSONObject

class AiActivity : Activity() {

    companion object {
        /**
         * Intent extra key carrying the id of the AI to edit; when it is absent or matches no
         * stored AI, the screen builds a new one instead.
         */
        const val ID = "ai"

        /**
         * Used both as the tool name kept in `ai.strumenti` and as the function name passed to
         * `Spazio.chiama`, so the row state and the remote call share one string.
         */
        const val MERIDIAN = "manageMyExternalDb"
    }

    /**
     * Working copy of the record; only `salva` persists it, so leaving the screen any other way
     * discards these changes.
     */
    private lateinit var ai: Assistenti.Ai
    /**
     * True when no stored AI matched the id; it picks the Crea/Salva label, hides the delete row
     * and makes `salva` open the new conversation.
     */
    private var nuova = false
    /**
     * Each `disegna` call replaces these with new widgets, so they always point at the fields
     * currently on screen.
     */
    private var campoNome: EditText? = null
    private var campoIstruzioni: EditText? = null

    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        val existing = Assistenti.una(this, intent.getStringExtra(ID) ?: "")
        // A null lookup result is the only signal that this is a new AI.
        nuova = existing == null
        ai = existing ?: Assistenti.nuova("")
        disegna()
    }

    private fun avvisa(t: String) = Lingua.toast(this, t, Toast.LENGTH_LONG).show()

    /**
     * Must run before anything that redraws, because `disegna` refills the fields from `ai` and
     * would drop text typed since the last copy. Instructions are trimmed and capped at 6000
     * characters, so pasting 6500 characters keeps only the first 6000.
     */
    private fun raccogli() {
        campoNome?.let { ai = ai.copy(nome = Assistenti.nomePulito(it.text.toString())) }
        campoIstruzioni?.let { ai = ai.copy(istruzioni = it.text.toString().trim().take(6000)) }
    }

    /**
     * Recreates every row from the current `ai`, including the name and instruction fields, so it
     * is safe to call after any change but loses uncollected typing.
     */
    private fun disegna() {
        val c = this
        val root = c.pagina(if (nuova) "" else "")
        root.addView(
            Stile.nota(
                c,
                "Un contatto che non è una persona: ci parli come in una chat, e in ogni altra chat " +
                    "la chiami scrivendo @nome e cosa deve fare. Quello che le scrivi lo legge il " +
                    "fornitore del modello che scegli: queste conversazioni non sono cifrate da capo " +
                    "a fondo come quelle fra persone."
            ).apply { setPadding(Stile.dp(c, 16), Stile.dp(c, 4), Stile.dp(c, 16), Stile.dp(c, 12)) }
        )

        root.addView(LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Stile.dp(c, 16), 0, Stile.dp(c, 16), Stile.dp(c, 8))
            campoNome = EditText(c).apply {
                setText(ai.nome)
                hint = "Il nome con cui la chiami (senza spazi)"
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                // The 24-character cap only limits typing; `raccogli` still passes the text
                // through `Assistenti.nomePulito`.
                filters = arrayOf<InputFilter>(InputFilter.LengthFilter(24))
            }
            campoIstruzioni = EditText(c).apply {
                setText(ai.istruzioni)
                hint = "Le sue istruzioni: chi è, come deve rispondere, cosa non deve fare"
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE
                minLines = 8
                maxLines = 22
                isVerticalScrollBarEnabled = true
                gravity = Gravity.TOP
            }
            addView(campoNome)
            addView(campoIstruzioni)
        })

        // Null for an endpoint not in the known list; the row then shows the raw address, or a
        // prompt when no endpoint is set.
        val familia = ModelliAi.nomeDi(ai.endpoint)
        root.addView(
            voce(simbolo(R.drawable.ic_telefono), "Fornitore",
                familia ?: ai.endpoint.ifBlank { "Scegli chi fa girare il modello" }) {
                raccogli(); scegliFornitore()
            }
        )
        // Key and model rows appear only once an endpoint exists, since the key is stored per
        // endpoint and the model list is fetched from it.
        if (ai.endpoint.isNotBlank()) {
            // Keys are looked up by endpoint, not by AI, so every AI using the same endpoint
            // shares this state.
            val chiaveManca = Assistenti.chiave(c, ai.endpoint).isBlank()
            root.addView(
                voce(simbolo(R.drawable.ic_lucchetto),
                    "Chiave di ${familia ?: "questo indirizzo"}",
                    if (chiaveManca) "Manca: la trovi nel tuo account del fornitore"
                    else "Salvata su questo telefono, cifrata · tocca per cambiarla") {
                    raccogli(); scriviChiave()
                }
            )
            root.addView(
                voce(simbolo(R.drawable.ic_chat), "Modello",
                    ai.modello.ifBlank { "Scegli dal listino, col prezzo di ognuno" }) {
                    raccogli(); scegliModello()
                }
            )
        }
        root.addView(
            voce(simbolo(R.drawable.ic_file), "Strumenti",
                if (ai.strumenti.isEmpty()) "Nessuno: risponde e basta. Puoi darle quelli di SoWay e " +
                    "quelli dell'app (deep web via Tor, le tue conversazioni)"
                else "${ai.strumenti.size} scelti · agisce coi tuoi permessi") {
                raccogli(); scegliStrumenti()
            }
        )

        // `Casa` settings are stored per AI id; the summary switches on `pronto`, which
        // `scriviCasa` also checks before saving.
        val casa = Casa.di(c, ai.id)
        root.addView(
            voce(
                simbolo(R.drawable.ic_campanello), "Home Assistant",
                if (casa?.pronto == true)
                    "Comanda ${casa.nome.ifBlank { "la casa" }}" + "" +
                        listOf(casa.inCasa, casa.daFuori).filter { it.isNotBlank() }.joinToString(" / ") {
                            it.substringAfter("://").trimEnd('/')
                        }
                else
                    "Spuntala per farne l'assistente di una casa: si collega al sito WordPress " +
                        "(plugin WP GPT Automation) che parla con l'impianto"
            ) {
                raccogli(); scriviCasa()
            }
        )
        // This row's text depends only on whether `MERIDIAN` is in the tool list, which
        // `collegaMeridian` and the tools dialog both edit.
        root.addView(voce(simbolo(R.drawable.ic_file),
            "Meridian (database dei clienti)",
            if (ai.strumenti.contains(MERIDIAN))
                "Questa AI interroga i database collegati al tuo account Meridian, in sola lettura"
            else "Collega il tuo account Meridian e questa AI potrà interrogarne i database") {
            raccogli(); collegaMeridian()
        })

        val subito = voce(simbolo(R.drawable.ic_invia),
            "Manda subito la risposta",
            "Quando la chiami con @${ai.nome.ifBlank { "nome" }} in una chat con qualcuno. Spento, " +
                "la risposta finisce nel campo del messaggio: la rileggi e la invii tu. È più sicuro: " +
                "l'AI legge anche quello che scrive l'altro.")
        subito.addView(Switch(c).apply {
            isChecked = ai.mandaSubito
            // Updates `ai` without a redraw because nothing else on the page depends on this flag.
            setOnCheckedChangeListener { _, v -> ai = ai.copy(mandaSubito = v) }
        })
        root.addView(subito)

        val soway = voce(simbolo(R.drawable.ic_file),
            "Risponde alle domande di SoWay",
            "Dal tuo spazio SoWay (o da un'AI collegata a SoWay) le si puo' chiedere cosa dicono le " +
                "chat che le concedi. Legge sul telefono e risponde con parole sue: i messaggi e i " +
                "numeri non escono mai. Domande e risposte restano scritte nella sua chat.")
        soway.addView(Switch(c).apply {
            isChecked = ai.daSoway
            // Collects the text fields before redrawing, because turning this on or off adds or
            // removes the reading row below.
            setOnCheckedChangeListener { _, v ->
                raccogli()
                ai = ai.copy(daSoway = v)
                disegna()
            }
        })
        root.addView(soway)
        if (ai.daSoway) {
            // Any value other than the three listed, including the "nessuna" set by
            // `scegliLetture`, shows the "reads nothing" text.
            val letto = when (ai.legge) {
                "tutte" -> "Tutte le conversazioni"
                "gruppi" -> "Solo i gruppi"
                "scelte" -> if (ai.scelte.isEmpty()) "Nessuna (scegline qualcuna)"
                else "${ai.scelte.size} conversazioni scelte"
                else -> "Nessuna: per ora non legge niente"
            }
            // The warning is added only when an endpoint is set and `ModelliAi.locale` says it is
            // not local.
            val attenzione = if (ai.endpoint.isBlank() || ModelliAi.locale(ai.endpoint)) ""
            else " · Attenzione: il modello non è in casa, per leggerle i messaggi vanno al suo fornitore"
            root.addView(
                voce(simbolo(R.drawable.ic_lucchetto),
                    "Cosa può leggere per SoWay", "$letto$attenzione") {
                    raccogli(); scegliLetture()
                }
            )
        }

        root.addView(
            Stile.bottoneOro(c, if (nuova) "Crea" else "Salva") { salva() }.apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(Stile.dp(c, 16), Stile.dp(c, 18), Stile.dp(c, 16), Stile.dp(c, 8))
                }
            }
        )
        // Only stored AIs can be deleted; a new one has nothing to remove yet.
        if (!nuova) {
            root.addView(
                voce(simbolo(R.drawable.ic_chiudi), "Elimina questa AI",
                    "Con la sua conversazione") {
                    Dialogo(this)
                        .setMessage("Eliminare ${ai.nome} e la conversazione con lei?")
                        .setNegativeButton("Annulla", null)
                        .setPositiveButton("Elimina") { _, _ ->
                            runCatching { PersonaChat.cambia(this, ai.filo) { null } }
                            Assistenti.elimina(this, ai.id)
                            // Returns to `CasaActivity` with `CLEAR_TOP`, so activities above it
                            // in the stack are closed, not just this one.
                            startActivity(Intent(this, CasaActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                            finish()
                        }.show()
                }
            )
        }
    }

    private fun scegliFornitore() {
        // The extra last entry is not a key of `NOTI`, so selecting it yields a null endpoint
        // below and opens the custom-address dialog.
        val nomi = (ModelliAi.NOTI.keys.toList() + "Un indirizzo mio (anche un modello in casa)…")
        Dialogo(this).setTitle("Fornitore").setItems(nomi.toTypedArray()) { _, i ->
            val endpoint = ModelliAi.NOTI[nomi[i]]
            if (endpoint != null) {
                // The model is cleared only when the provider really changes, because a model id
                // belongs to one provider.
                if (endpoint != ai.endpoint) ai = ai.copy(endpoint = endpoint, modello = "")
                disegna()
                return@setItems
            }
            val c = this
            val cfg = EditText(c).apply {
                // The field is prefilled only when the current endpoint is already a custom one,
                // not one of the known providers.
                setText(if (ModelliAi.nomeDi(ai.endpoint) == null) ai.endpoint else "")
                hint = "https://…/v1  oppure  http://192.168…:8088/v1"
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            }
            Dialogo(c).setTitle("Un indirizzo mio").setView(cfg)
                .setMessage(
                    "Un servizio compatibile con le API di OpenAI, con l'indirizzo fino a /v1. " +
                        "In https; in http solo se è un modello che gira nella tua rete di casa " +
                        "(llama.cpp, LM Studio, Ollama): funziona finché il telefono è su quella rete."
                )
                .setNegativeButton("Annulla", null)
                .setPositiveButton("Salva") { _, _ ->
                    val u = cfg.text.toString().trim().trimEnd('/')
                    // `indirizzoBuono` rejects the address before anything is stored; `ai` stays
                    // unchanged on failure.
                    if (!ModelliAi.indirizzoBuono(u)) {
                        avvisa("L'indirizzo deve cominciare con https://. In http valgono solo gli " +
                            "indirizzi della rete di casa.")
                        return@setPositiveButton
                    }
                    if (u != ai.endpoint) ai = ai.copy(endpoint = u, modello = "")
                    disegna()
                }.show()
        }.setNegativeButton("Annulla", null).show()
    }

    private fun scriviCasa() {
        val c = this
        // Starting from the stored settings and using `copy` keeps any `Impianto` fields the form
        // does not show.
        val att = Casa.di(c, ai.id) ?: Casa.Impianto()
        // Numeric fields get a number keyboard; others are text with a password variation for
        // secrets and a URI variation otherwise.
        fun campo(valore: String, suggerimento: String, segreto: Boolean = false, numero: Boolean = false) =
            EditText(c).apply {
                setText(valore)
                hint = suggerimento
                inputType = if (numero) InputType.TYPE_CLASS_NUMBER
                else InputType.TYPE_CLASS_TEXT or
                    if (segreto) InputType.TYPE_TEXT_VARIATION_PASSWORD
                    else InputType.TYPE_TEXT_VARIATION_URI
            }
        val aCasa = campo(att.inCasa, "Indirizzo in casa: http://192.168…")
        val daFuori = campo(att.daFuori, "Indirizzo da fuori: https://…")
        val token = campo(att.token, "Token API del plugin", segreto = true)
        val codice = campo(att.codice, "Codice utente del plugin", segreto = true)
        val rinnovo = campo(att.rinnovo, "Chiave di rinnovo (facoltativa)", segreto = true)
        // A stored user number of 0 shows as an empty field; on save, empty or non-numeric text
        // becomes 0 again.
        val utente = campo(
            if (att.utente > 0) att.utente.toString() else "",
            "Numero dell'utente WordPress (facoltativo)", numero = true
        )
        val form = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Stile.dp(c, 20), Stile.dp(c, 8), Stile.dp(c, 20), 0)
            listOf(aCasa, daFuori, token, codice, rinnovo, utente).forEach { addView(it) }
            addView(Stile.nota(c,
                "Token, codice e chiave di rinnovo stanno nella pagina del plugin sul sito della casa. " +
                    "Il codice cambia ogni giorno: con la chiave di rinnovo l'app se lo fa ridare da " +
                    "sola. Basta uno dei due indirizzi; con tutti e due funziona sia dal Wi-Fi di " +
                    "casa sia da fuori. Restano su questo telefono, cifrati."))
        }
        Dialogo(c).setTitle("Home Assistant").setView(ScrollView(c).apply { addView(form) })
            .setNegativeButton("Annulla", null)
            .setNeutralButton("Scollega") { _, _ ->
                Casa.salva(c, ai.id, null)
                disegna()
            }
            .setPositiveButton("Salva e prova") { _, _ ->
                val nuovo = att.copy(
                    inCasa = aCasa.text.toString().trim().trimEnd('/'),
                    daFuori = daFuori.text.toString().trim().trimEnd('/'),
                    token = token.text.toString().trim(),
                    codice = codice.text.toString().trim(),
                    rinnovo = rinnovo.text.toString().trim(),
                    utente = utente.text.toString().toIntOrNull() ?: 0
                )
                // Address errors are reported first with the message from `indirizziBuoni`; only
                // then is `pronto` checked for the required fields.
                val errore = Casa.indirizziBuoni(nuovo)
                if (errore != null) { avvisa(errore); return@setPositiveButton }
                if (!nuovo.pronto) {
                    avvisa("Servono almeno un indirizzo, il token e il codice utente.")
                    return@setPositiveButton
                }
                // Settings are stored before the test, so they are kept even if the connection
                // check then fails.
                Casa.salva(c, ai.id, nuovo)
                disegna()
                avvisa("Provo il collegamento con la casa…")
                // The worker thread gets the application context, not the activity, and touches
                // the activity again only on the UI thread after checking `isFinishing`.
                val appc = applicationContext
                Thread {
                    val esito = Casa.collauda(appc, ai.id, nuovo)
                    runOnUiThread {
                        if (isFinishing) return@runOnUiThread
                        avvisa(esito)
                        disegna()
                    }
                }.start()
            }.show()
    }

    private fun collegaMeridian() {
        // When the tool is already enabled, this only offers to remove it; no remote call is made.
        if (ai.strumenti.contains(MERIDIAN)) {
            Dialogo(this).setTitle("Meridian")
                .setMessage("Questa AI può interrogare i database del tuo account Meridian. " +
                    "Toglierle lo strumento?")
                .setNegativeButton("Lascia", null)
                .setPositiveButton("Togli") { _, _ ->
                    ai = ai.copy(strumenti = ai.strumenti - MERIDIAN)
                    disegna()
                }.show()
            return
        }
        avvisa("Guardo se il tuo spazio SoWay è collegato a Meridian…")
        val f = Forziere(applicationContext)
        Thread {
            val esito = runCatching {
                // Asks the user's `Spazio` for the status of the `MERIDIAN` function; any
                // exception is kept in `esito` for the message below.
                Spazio.chiama(f, MERIDIAN, JSONObject().put("action", "stato"), 45_000)
            }
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                // A failed call or a non-JSON reply gives null here, which counts as not
                // connected.
                val out = runCatching { JSONObject(esito.getOrNull().orEmpty()) }.getOrNull()
                val dati = out?.optJSONObject("data")
                // The flag is accepted either at the top level or inside "data".
                val collegato = out?.optBoolean("collegato") == true ||
                    dati?.optBoolean("collegato") == true
                if (!collegato) {
                    // The reason shown is the exception message if the call failed, otherwise the
                    // reply's "error" field, falling back to "errore"; it is cut to 300
                    // characters.
                    val perche = esito.exceptionOrNull()?.message
                        ?: out?.optString("error")?.ifBlank { out.optString("errore") }.orEmpty()
                    Dialogo(this).setTitle("Meridian non è collegato")
                        .setMessage(
                            "Il collegamento con l'account Meridian si fa una volta, dal tuo " +
                                "spazio SoWay: entri con l'account Meridian e da lì in poi vale per " +
                                "tutte le tue AI." +
                                if (perche.isNotBlank()) "\n\nCosa dice il tuo spazio: ${perche.take(300)}"
                                else ""
                        )
                        .setNegativeButton("Chiudi", null)
                        .setPositiveButton("Apri la pagina") { _, _ ->
                            runCatching {
                                // Inside `runCatching` so a missing browser or bad address does
                                // not crash the activity.
                                startActivity(
                                    Intent(Intent.ACTION_VIEW,
                                        Uri.parse(f.sowaySito.orEmpty().trimEnd('/') + "/mio/myexternaldb"))
                                )
                            }
                        }.show()
                    return@runOnUiThread
                }
                // `distinct` keeps the tool from being listed twice; the change is only stored
                // when the user presses save.
                ai = ai.copy(strumenti = (ai.strumenti + MERIDIAN).distinct())
                avvisa("Collegato: questa AI ora può interrogare i tuoi database di Meridian. " +
                    "Ricordati di salvare.")
                disegna()
            }
        }.start()
    }

    private fun scriviChiave() {
        val c = this
        // The field starts empty, so a stored key is never shown back to the user.
        val cfg = EditText(c).apply {
            hint = "La chiave (API key)"
            inputType =
                InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        Dialogo(c).setTitle("Chiave di ${ModelliAi.nomeDi(ai.endpoint) ?: "questo indirizzo"}")
            .setView(cfg)
            .setMessage("Resta su questo telefono, cifrata, e va solo a questo fornitore. Vale per " +
                "tutte le tue AI che lo usano.")
            .setNegativeButton("Annulla", null)
            .setNeutralButton("Togli") { _, _ ->
                Assistenti.salvaChiave(c, ai.endpoint, "")
                disegna()
            }
            .setPositiveButton("Salva") { _, _ ->
                val chiave = cfg.text.toString().trim()
                // Pressing Salva with an empty field leaves the stored key as it was.
                if (chiave.isNotEmpty()) Assistenti.salvaChiave(c, ai.endpoint, chiave)
                disegna()
            }.show()
    }

    private fun scegliModello() {
        avvisa("Chiedo il listino al fornitore…")
        val appc = applicationContext
        // Captured before the thread starts, so the listing uses the endpoint chosen when the
        // request began.
        val endpoint = ai.endpoint
        Thread {
            val esito = runCatching {
                ModelliAi.elenco(endpoint, Assistenti.chiave(appc, endpoint))
            }
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                val modelli = esito.getOrNull().orEmpty()
                // An empty list and a failed call are handled the same way: the user types the
                // model name, and the dialog shows the error message if there was one.
                if (modelli.isEmpty()) {
                    val cfg = EditText(this).apply {
                        setText(ai.modello)
                        hint = "Il nome del modello, come lo chiama il fornitore"
                    }
                    Dialogo(this).setTitle("Modello").setView(cfg)
                        .setMessage((esito.exceptionOrNull()?.message
                            ?: "Il fornitore non ha detto che modelli ha.") + "\n\nPuoi scrivere tu il nome del modello.")
                        .setNegativeButton("Annulla", null)
                        .setPositiveButton("Usa") { _, _ ->
                            ai = ai.copy(modello = cfg.text.toString().trim())
                            disegna()
                        }.show()
                    return@runOnUiThread
                }
                // With a list, `ModelliAi.scegli` shows the picker and only the chosen entry's
                // `id` is stored.
                ModelliAi.scegli(this, modelli) { scelto ->
                    ai = ai.copy(modello = scelto.id)
                    disegna()
                }
            }
        }.start()
    }

    private fun scegliStrumenti() {
        avvisa("Leggo gli strumenti del tuo spazio SoWay…")
        val c = applicationContext
        Thread {
            // The second argument is passed as true to `Assistenti.strumentiSoway`; any failure is
            // caught and handled below.
            val cds = runCatching { Assistenti.strumentiSoway(c, true) }
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                // The app's own tools come first, in `StrumentiFroWay.TUTTI` order, with
                // descriptions cut to 110 characters.
                val propri = StrumentiFroWay.TUTTI.map { it.optString("name") to
                    it.optString("description").take(110) }
                // On failure the user is told and an empty array is used, so only the app's tools
                // are listed.
                val arrivati = cds.fold(onSuccess = { it }, onFailure = {
                    avvisa("Lo spazio SoWay non risponde: ti mostro solo gli strumenti dell'app.")
                    JSONArray()
                })
                // Remote tools with blank names are dropped; the rest are sorted by name ignoring
                // case, with descriptions put on one line and cut to 110 characters.
                val funzioni = (0 until arrivati.length()).mapNotNull { arrivati.optJSONObject(it) }
                    .map { it.optString("name") to it.optString("description").replace('\n', ' ').take(110) }
                    .filter { it.first.isNotBlank() }.sortedBy { it.first.lowercase() }
                finestraStrumenti(propri + funzioni)
            }
        }.start()
    }

    private fun finestraStrumenti(voci: List<Pair<String, String>>) {
        // Picks are made on a separate set, so Annulla leaves `ai.strumenti` untouched.
        val scelti = ai.strumenti.toMutableSet()
        val c = this
        val vista = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Stile.dp(c, 16), Stile.dp(c, 8), Stile.dp(c, 16), 0)
        }
        val cerca = EditText(c).apply {
            hint = "Cerca fra ${voci.size} strumenti…"
            setSingleLine()
        }
        val elenco = ListView(c).apply { choiceMode = ListView.CHOICE_MODE_MULTIPLE }
        vista.addView(cerca)
        vista.addView(elenco, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, Stile.dp(c, 380)))

        // Holds the currently filtered list, so a click position maps to the right tool name while
        // a search is active.
        var mostrati = voci
        fun disegnaElenco(filtro: String) {
            val f = filtro.trim().lowercase()
            // Matches the search text against name or description, ignoring case; an empty search
            // shows every tool.
            mostrati = if (f.isEmpty()) voci else voci.filter {
                it.first.lowercase().contains(f) || it.second.lowercase().contains(f)
            }
            elenco.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice,
                mostrati.map { "${it.first}\n${it.second}" })
            // A new adapter loses the check marks, so they are restored from `scelti` after each
            // filter.
            mostrati.forEachIndexed { i, e -> elenco.setItemChecked(i, e.first in scelti) }
        }
        disegnaElenco("")
        cerca.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = disegnaElenco(s?.toString().orEmpty())
            override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, d: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, d: Int) {}
        })
        elenco.setOnItemClickListener { _, _, i, _ ->
            val nome = mostrati.getOrNull(i)?.first ?: return@setOnItemClickListener
            // In multiple-choice mode the ListView has already toggled the item, so
            // `isItemChecked` gives the new state.
            if (elenco.isItemChecked(i)) scelti += nome else scelti -= nome
        }

        // On Fatto, listed tools keep list order and chosen names not in the list follow. For
        // example, with tools a, b, c listed and a, c, x chosen, the result is a, c, x.
        Dialogo(c).setTitle("Strumenti").setView(vista)
            .setNegativeButton("Annulla", null)
            .setNeutralButton("Nessuno") { _, _ -> ai = ai.copy(strumenti = emptyList()); disegna() }
            .setPositiveButton("Fatto") { _, _ ->
                // gli scelti che qui non compaiono (lo spazio non ha risposto) restano
                ai = ai.copy(strumenti = voci.map { it.first }.filter { it in scelti } +
                    (scelti - voci.map { it.first }.toSet()))
                disegna()
            }.show()
    }

    private fun scegliLetture() {
        // Positions 0 to 2 set `legge` directly; the fourth entry opens a second dialog to pick
        // conversations.
        val voci = arrayOf("Nessuna conversazione", "Tutte le conversazioni", "Solo i gruppi", "Scelgo io quali…")
        Dialogo(this).setTitle("Cosa può leggere per SoWay")
            .setItems(voci) { _, i ->
                when (i) {
                    0 -> { ai = ai.copy(legge = "nessuna"); disegna() }
                    1 -> { ai = ai.copy(legge = "tutte"); disegna() }
                    2 -> { ai = ai.copy(legge = "gruppi"); disegna() }
                    else -> {
                        val c = this
                        // AI conversations are left out, so an AI cannot be given another AI's
                        // chat to read.
                        val conv = Rubrica.conversazioni(c).filter { !it.ai }
                        val nomi = conv.map { it.nome }.toTypedArray<CharSequence>()
                        // Pre-checks conversations already in `ai.scelte`.
                        val spunte = conv.map { it.id in ai.scelte }.toBooleanArray()
                        Dialogo(c).setTitle("Quali conversazioni")
                            .setMultiChoiceItems(nomi, spunte) { _, x, v -> spunte[x] = v }
                            .setNegativeButton("Annulla", null)
                            .setPositiveButton("Fatto") { _, _ ->
                                val scelte = conv.filterIndexed { x, _ -> spunte[x] }.map { it.id }
                                ai = ai.copy(legge = "scelte", scelte = scelte)
                                disegna()
                            }.show()
                    }
                }
            }.show()
    }

    private fun salva() {
        // Collects the text fields first, so the checks below see what is typed now.
        raccogli()
        if (ai.nome.isBlank()) { avvisa("Dalle un nome: è quello con cui la chiami, @nome."); return }
        // The current AI is excluded by id, so saving it again under its own name passes the
        // duplicate check.
        val altri = Assistenti.tutte(this).filter { it.id != ai.id }
        // Names are compared ignoring case, so "Aiuto" and "aiuto" count as a clash.
        if (altri.any { it.nome.equals(ai.nome, ignoreCase = true) }) {
            avvisa("C'è già un'AI con questo nome."); return
        }
        // Checked last, so a missing name or a duplicate name is reported before a missing
        // provider or model.
        if (!ai.pronta) {
            avvisa("Scegli il fornitore e il modello.")
            return
        }
        Assistenti.salva(this, ai)
        // A new AI opens its own conversation, passing its `filo` as the "persona" extra; an
        // existing one just closes the editor.
        if (nuova) {
            startActivity(Intent(this, ConversazioneActivity::class.java)
                .putExtra("persona", ai.filo))
        }
        finish()
    }
}
