/*
 * Builds the "new chat" screen as one vertical list of tappable rows: fixed actions first, then
 * the user's AI assistants, then contacts who use FroWay, then a filterable list of contacts who
 * don't. Every row that opens a conversation starts ConversazioneActivity with a "persona" extra
 * and then calls finish(), so going back never returns to this list. Looking up a typed number
 * runs on a background thread and posts its result to the UI thread, which checks that the
 * activity is still alive before showing anything. What happens with contacts without FroWay
 * depends on one check made when the list is built. If WhatsApp is installed they are saved as
 * WhatsApp-only entries and opened; otherwise they get an SMS invite.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import eu.taldevo.accesso.Forziere

/**
 * Nuova chat: scrivi a un numero, nuovo contatto, nuova AI, le tue AI,
 * nuovo gruppo, i contatti che hanno FroWay e, sotto, quelli che non lo hanno.
 */
class ContattiActivity : Activity() {

    /**
     * Asks for a number in a dialog, looks it up off the main thread, and then opens a chat,
     * offers WhatsApp or shows the lookup's message.
     */
    private fun scriviAUnNumero() {
        val campo = EditText(this).apply {
            hint = "+39 333 1234567"
            inputType = android.text.InputType.TYPE_CLASS_PHONE
        }
        Dialogo(this)
            .setTitle("Scrivi a un numero")
            .setView(campo)
            .setMessage(
                "Il numero col prefisso internazionale. Se usa FroWay gli " +
                    "scrivi subito: ti vedrà col tuo numero e col nome del " +
                    "tuo profilo."
            )
            .setNegativeButton("Annulla", null)
            .setPositiveButton("Cerca") { _, _ ->
                val numero = campo.text.toString()
                val app = applicationContext
                // The Forziere is created on the UI thread, before the thread starts, and handed
                // to Rubrica.cerca together with the application context.
                val forziere = Forziere(app)
                // Only the lookup runs here; dialogs, toasts and startActivity happen inside
                // runOnUiThread, because UI work must run on the main thread.
                Thread {
                    val trovata = Rubrica.cerca(app, forziere, numero)
                    runOnUiThread {
                        // If the user left the screen while the lookup ran, nothing is shown,
                        // since opening a dialog on a finishing activity would fail.
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        val persona = trovata.persona
                        // There are three outcomes. With no FroWay user, a number in senzaFroWay
                        // and WhatsApp present, it offers WhatsApp. With no user otherwise, it
                        // toasts trovata.messaggio. With a user found, it opens the chat with
                        // persona.id.
                        when {
                            // Non usa FroWay ma WhatsApp c'è: gli si può scrivere da lì.
                            persona == null && trovata.senzaFroWay.isNotEmpty()
                                && Ponte.pacchetto(this) != null -> {
                                // The same value serves as the conversation key and, with a "+" in
                                // front, as the title and display name.
                                val numeroWa = trovata.senzaFroWay
                                Dialogo(this)
                                    .setTitle("+$numeroWa non usa FroWay")
                                    .setMessage(
                                        "Puoi scrivergli lo stesso da qui: " +
                                            "i messaggi partono su WhatsApp, " +
                                            "in chiaro, e le sue risposte " +
                                            "arrivano in questa conversazione."
                                    )
                                    .setNegativeButton("Annulla", null)
                                    .setPositiveButton("Scrivi su WhatsApp") { _, _ ->
                                        if (Rubrica.personaVera(this, numeroWa) == null)
                                            // The WhatsApp-only entry is added only when
                                            // personaVera finds no contact for that number, so an
                                            // existing one is left alone.
                                            Rubrica.aggiungiSoloWhatsApp(
                                                this, numeroWa, "+$numeroWa", numeroWa
                                            )
                                        startActivity(
                                            Intent(this, ConversazioneActivity::class.java)
                                                .putExtra("persona", numeroWa)
                                        )
                                        finish()
                                    }.show()
                            }
                            persona == null ->
                                Lingua.toast(this, trovata.messaggio, Toast.LENGTH_LONG).show()
                            else -> {
                                startActivity(
                                    Intent(this, ConversazioneActivity::class.java)
                                        .putExtra("persona", persona.id)
                                )
                                finish()
                            }
                        }
                    }
                }.start()
            }
            .show()
    }

    /**
     * The list is built once here and never refreshed, because every path that opens another chat
     * also finishes this activity.
     */
    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        val corpo = pagina("Nuova chat")
        // Loaded once; it decides whether "Nuovo gruppo" appears, which label is shown, and which
        // rows are listed.
        val contatti = Rubrica.persone(this)

        // ── scrivi a un numero, nuovo contatto, nuova AI ──
        corpo.addView(
            voce(simbolo(R.drawable.ic_telefono), "Scrivi a un numero",
                "Anche se non lo hai in rubrica") { scriviAUnNumero() }
        )
        corpo.addView(
            voce(simbolo(R.drawable.ic_persona), "Nuovo contatto",
                "Una persona: la salvi nella rubrica del telefono") {
                // runCatching catches the failure when no app handles the insert intent. This row
                // does not finish(), so the user comes back to this screen.
                runCatching {
                    startActivity(Intent(ContactsContract.Intents.Insert.ACTION).apply {
                        type = ContactsContract.RawContacts.CONTENT_TYPE
                    })
                }.onFailure {
                    Lingua.toast(this, "Su questo telefono non c'è un'app dei contatti.", Toast.LENGTH_LONG).show()
                }
            }
        )
        corpo.addView(
            voce(simbolo(R.drawable.ic_nuova_chat), "Nuova AI",
                "Un contatto che è un modello: gli dai nome, istruzioni " +
                    "e strumenti") {
                startActivity(Intent(this, AiActivity::class.java))
                finish()
            }
        )
        // Le AI esistenti compaiono nella nuova chat.
        val assistenti = Assistenti.tutte(this).takeIf { it.isNotEmpty() }
        // The label and rows appear only if at least one assistant exists.
        if (assistenti != null) {
            corpo.addView(Stile.etichetta(this, "Le tue AI").apply {
                setPadding(Stile.dp(context, 16), Stile.dp(context, 16), Stile.dp(context, 16), Stile.dp(context, 6))
            })
            for (a in assistenti) {
                corpo.addView(
                    voce(Aspetto.tondo(this, Assistenti.comePersona(a), 44),
                        a.nome, "@${a.nome} · ${a.modello.substringAfterLast('/')}") {
                        // An assistant's conversation is keyed by a.filo, not by a phone-number
                        // id.
                        startActivity(
                            Intent(this, ConversazioneActivity::class.java)
                                .putExtra("persona", a.filo)
                        )
                        finish()
                    }
                )
            }
        }
        // A group can only be created with at least one FroWay contact, so this row and its
        // divider are skipped when the list is empty.
        if (contatti.isNotEmpty()) {
            corpo.addView(
                voce(simbolo(R.drawable.ic_persona), "Nuovo gruppo",
                    "Una chat con più persone: la crei tu e inviti chi vuoi") {
                    startActivity(Intent(this, GruppoNuovoActivity::class.java))
                    finish()
                }
            )
            corpo.addView(Aspetto.filo(this, 0))
        }

        // ── contatti che hanno FroWay ─────────
        corpo.addView(
            Stile.etichetta(
                this,
                if (contatti.isEmpty()) "Nessun contatto su FroWay"
                else "Contatti su FroWay"
            ).apply {
                setPadding(Stile.dp(context, 16), Stile.dp(context, 16), Stile.dp(context, 16), Stile.dp(context, 6))
            }
        )
        if (contatti.isEmpty()) {
            // Lista vuota: una nota spiega chi compare qui.
            corpo.addView(
                Stile.nota(
                    this,
                    "Qui compare chi hai in rubrica e usa FroWay. Per " +
                        "scrivere a qualcuno che non hai in rubrica tocca " +
                        "«Scrivi a un numero»."
                ).apply { setPadding(Stile.dp(context, 16), 0, Stile.dp(context, 16), 0) }
            )
        }

        // The id is passed as the persona extra, which matches the key used by the other
        // chat-opening rows.
        for (p in contatti) {
            corpo.addView(
                voce(Aspetto.tondo(this, p, 44), p.nome, p.numero) {
                    startActivity(
                        Intent(this, ConversazioneActivity::class.java)
                            .putExtra("persona", p.id)
                    )
                    finish()
                }
            )
        }

        // I contatti che non hanno FroWay: su WhatsApp se è installato,
        // altrimenti l'SMS di invito.
        suWhatsApp(corpo)
    }

    /** Invita [numero] su FroWay con un SMS che contiene il link all'app. */
    private fun invita(numero: String) {
        // "{}" is replaced after translation so that translated text only has to keep the
        // placeholder.
        val messaggio = Lingua.t(
            "Ciao! Ti scrivo da FroWay, la chat cifrata. La scarichi da qui: {}"
        ).replace("{}", "https://download.example/app?q=froway&p=Android")
        runCatching {
            // Keeps only digits and '+', so "+39 333-12 34" becomes "+393331234" in the smsto URI.
            val cifre = numero.filter { it.isDigit() || it == '+' }
            startActivity(
                Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$cifre"))
                    .putExtra("sms_body", messaggio)
            )
        }.onFailure {
            // Runs when no app can handle the SENDTO intent.
            Lingua.toast(this, "Su questo dispositivo non c'è un'app per gli SMS.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * I contatti che non hanno FroWay, con un campo per filtrarli. Con WhatsApp
     * installato si salva il contatto e si apre la conversazione; senza, si
     * manda l'SMS d'invito.
     */
    private fun suWhatsApp(corpo: LinearLayout) {
        // Each entry is destructured below as (nome, numero). With none, the whole section,
        // divider included, is left out.
        val di = Rubrica.contattiSenzaFroWay(this)
        if (di.isEmpty()) return
        // Checked once. Every row built later, even after filtering, uses this value.
        val conWhatsApp = Ponte.haWhatsApp(this)
        corpo.addView(Aspetto.filo(this, 0))
        corpo.addView(
            Stile.etichetta(
                this,
                if (conWhatsApp) "Altri contatti · gli scrivi su WhatsApp"
                else "Altri contatti · invitali su FroWay"
            ).apply {
                setPadding(
                    Stile.dp(this@ContattiActivity, 16), Stile.dp(this@ContattiActivity, 16),
                    Stile.dp(this@ContattiActivity, 16), Stile.dp(this@ContattiActivity, 6)
                )
            }
        )
        // Il filtro cerca per nome e per numero.
        val campo = EditText(this).apply {
            // The hint shows the total count, before any filtering.
            hint = "Cerca fra ${di.size} contatti…"
            inputType = android.text.InputType.TYPE_CLASS_TEXT
            maxLines = 1
            textSize = 16f
            setTextColor(ContextCompat.getColor(this@ContattiActivity, R.color.froway_testo))
            setHintTextColor(ContextCompat.getColor(this@ContattiActivity, R.color.froway_testo_tenue))
        }
        corpo.addView(
            campo,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(Stile.dp(this@ContattiActivity, 16), 0, Stile.dp(this@ContattiActivity, 16), Stile.dp(this@ContattiActivity, 4))
            }
        )
        // A separate container, so filtering rebuilds only these rows and leaves the search field
        // and its focus untouched.
        val lista = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        corpo.addView(lista)

        // Clears and refills lista from scratch on every call, from the full list di.
        fun mostra(parola: String) {
            lista.removeAllViews()
            // A blank filter keeps everything. The name match ignores case, but the number match
            // is a plain substring of the stored number: "333" matches "+39 333 1234567", while
            // "3331234" does not because of the space.
            val filtrati = di.filter { (nome, numero) ->
                parola.isBlank() || nome.contains(parola.trim(), true) ||
                    numero.contains(parola.trim())
            }
            // Al massimo 40 voci; le altre si trovano scrivendo il nome.
            val finestra = filtrati.take(40)
            for ((nome, numero) in finestra) {
                // The id keeps digits only, so "+39 333 1234567" becomes "393331234567". The same
                // id is used to save the contact and to open the chat.
                val p = Rubrica.Persona(numero.filter { it.isDigit() }, nome, numero, emptyList())
                lista.addView(
                    voce(Aspetto.tondo(this, p, 44), nome, "$numero · non usa FroWay") {
                        // conWhatsApp was captured when the section was built, not when the row is
                        // tapped.
                        if (!conWhatsApp) {
                            // Senza WhatsApp: invito con SMS.
                            invita(numero)
                        } else {
                            // Con WhatsApp: si salva il contatto e si apre la conversazione.
                            Rubrica.aggiungiSoloWhatsApp(this, p.id, nome, p.id)
                            startActivity(
                                Intent(this, ConversazioneActivity::class.java)
                                    .putExtra("persona", p.id)
                            )
                            finish()
                        }
                    }
                )
            }
            // With 55 matches, 40 rows are shown, followed by a note saying "…e altri 15".
            if (filtrati.size > finestra.size) {
                lista.addView(
                    Stile.nota(this, "…e altri ${filtrati.size - finestra.size}: scrivi il nome per trovarli.")
                        .apply {
                            setPadding(
                                Stile.dp(this@ContattiActivity, 16), Stile.dp(this@ContattiActivity, 8),
                                Stile.dp(this@ContattiActivity, 16), Stile.dp(this@ContattiActivity, 16)
                            )
                        }
                )
            }
        }
        campo.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            // Every edit rebuilds the list. A null Editable counts as an empty filter, which shows
            // everything.
            override fun afterTextChanged(s: Editable?) = mostra(s?.toString() ?: "")
        })
        // Fills the list once before anything is typed, since the watcher only fires on edits.
        mostra("")
    }

}
