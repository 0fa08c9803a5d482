/*
 * Shows one chat's AI setup, the chat being identified by the id passed in the CHAT extra, and
 * lets the user change it. Every call to disegna builds the page afresh from AssistenteInAscolto's
 * stored setting, Assistenti and MemoriaStrumenti. Each tap saves through
 * AssistenteInAscolto.imposta and then calls disegna again, so the rows always mirror what is
 * stored. The sections, in order, are: the AI picker, the reply mode, removal, per-chat
 * instructions, the tools switch, and the success and failure logs.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.EditText
import android.widget.Switch
import java.text.DateFormat
import java.util.Date

/**
 * Il menu di UNA chat con le sue AI.
 *
 * Da qui si mette o si toglie un'AI da quella conversazione, si dice COME
 * risponde (se chiamata da un tag, se in automatico), si scrivono le sue
 * istruzioni SOLO per quella chat — in più di quelle che ha in rubrica —
 * e si sceglie se può usare i suoi strumenti.
 */
class AiNellaChatActivity : Activity() {

    companion object {
        /**
         * Intent extra key whose value is the chat id that every lookup on this screen uses.
         */
        const val CHAT = "chat"
    }

    /**
     * Set once in onCreate from the intent and passed unchanged to every AssistenteInAscolto and
     * MemoriaStrumenti call.
     */
    private lateinit var chat: String

    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        // A missing extra becomes the empty string, which is then used as the chat id like any
        // other.
        chat = intent.getStringExtra(CHAT) ?: ""
        disegna()
    }

    override fun onResume() {
        super.onResume()
        // Redraws on return from another screen, such as AiActivity, so a newly created AI or
        // changed tools show up without reopening this screen.
        if (this::chat.isInitialized) disegna()
    }

    private fun disegna() {
        val contesto = this
        val persona = Rubrica.persona(contesto, chat)
        val layout = pagina("AI in questa chat")
        // impostazione is null when nothing is stored for this chat. ai is also null when
        // Assistenti.una returns null for the stored aiId.
        val impostazione = AssistenteInAscolto.di(contesto, chat)
        val ai = impostazione?.let { Assistenti.una(contesto, it.aiId) }

        // When puoMetterla denies it, the page shows only this note and none of the controls.
        if (!AssistenteInAscolto.puoMetterla(contesto, chat)) {
            layout.addView(Stile.nota(contesto, "In un gruppo l'AI la mette e la configura solo un admin.").apply {
                setPadding(Stile.dp(contesto, 16), Stile.dp(contesto, 8), Stile.dp(contesto, 16), Stile.dp(contesto, 8))
            })
            return
        }

        // Ids beginning with "g:" are treated as groups, but only for this wording.
        val nomeChat = if (chat.startsWith("g:")) "questo gruppo" else "questa chat"
        // For a contact named Anna this yields " («Anna»)". Without a contact it stays empty.
        val conNome = persona?.let { " («${it.nome}»)" } ?: ""
        layout.addView(Stile.nota(
            contesto,
            "Un'AI della tua rubrica che ascolta $nomeChat$conNome e risponde agli altri. " +
                "Gira sul tuo telefono, col suo modello: i suoi messaggi partono da te, col segno 🤖 " +
                "e il suo nome davanti. Vede chi ha scritto ogni messaggio, e se le scrivono mentre " +
                "risponde ne fa una sola risposta con tutto."
        ).apply {
            setPadding(Stile.dp(contesto, 16), Stile.dp(contesto, 4), Stile.dp(contesto, 16), Stile.dp(contesto, 10))
        })

        // Quale AI
        layout.addView(Stile.etichetta(contesto, "Quale AI").apply {
            setPadding(Stile.dp(contesto, 16), Stile.dp(contesto, 10), Stile.dp(contesto, 16), Stile.dp(contesto, 2))
        })
        val lista = Assistenti.tutte(contesto)
        // With no AI in Assistenti the list below is empty, so this row offers a way to create one
        // instead.
        if (lista.isEmpty()) {
            layout.addView(voce(simbolo(R.drawable.ic_nuova_chat), "Nuova AI",
                "Non hai ancora un'AI in rubrica: creala, poi torna qui") {
                startActivity(Intent(this, AiActivity::class.java))
            })
        }
        for (a in lista) {
            // A row is marked active by comparing ids. When ai is null, no row is marked.
            val attiva = ai?.id == a.id
            layout.addView(voce(
                simbolo(R.drawable.ic_chat),
                (if (attiva) "● " else "○ ") + a.nome,
                a.modello.substringAfterLast('/').ifBlank { "senza modello" } + if (attiva) " · in ascolto" else "",
            ) {
                // Choosing an AI keeps the current mode unless it is SPENTO or there is no
                // setting, in which case CHIAMATA is used. The tools flag carries over, or is
                // false.
                AssistenteInAscolto.imposta(
                    contesto, chat, a.id,
                    modo = impostazione?.modo?.takeIf { it != AssistenteInAscolto.Modo.SPENTO }
                        ?: AssistenteInAscolto.Modo.CHIAMATA,
                    strumenti = impostazione?.strumenti ?: false,
                )
                disegna()
            })
        }

        // The mode, instructions, tools and log sections need both an AI and a stored setting, so
        // without them the page ends after the picker.
        if (ai == null || impostazione == null) return

        // Come risponde
        layout.addView(Stile.etichetta(contesto, "Quando risponde").apply {
            setPadding(Stile.dp(contesto, 16), Stile.dp(contesto, 14), Stile.dp(contesto, 16), Stile.dp(contesto, 2))
        })
        // Local helper that adds one row per mode, with ● on the stored mode. A tap saves that
        // mode for the same AI and redraws.
        fun disegnaModo(modo: AssistenteInAscolto.Modo, titolo: String, spiegazione: String) {
            layout.addView(voce(null, (if (impostazione.modo == modo) "● " else "○ ") + titolo, spiegazione) {
                AssistenteInAscolto.imposta(
                    contesto, chat, ai.id, modo,
                    strumenti = AssistenteInAscolto.di(contesto, chat)?.strumenti ?: impostazione.strumenti,
                )
                disegna()
            })
        }
        disegnaModo(AssistenteInAscolto.Modo.CHIAMATA,
            "Solo quando la taggano",
            "Risponde se qualcuno scrive @${ai.nome} (o il suo nome) o risponde a un suo messaggio. " +
                "Vede solo quei messaggi: il resto del gruppo non la ferma e non le arriva")
        disegnaModo(AssistenteInAscolto.Modo.SEMPRE,
            "In automatico",
            "Risponde da sola ai messaggi degli altri. A te risponde quando la tagghi con @${ai.nome}")

        // The own-messages switch appears only in SEMPRE mode. In CHIAMATA mode the user's
        // messages reach the AI only through a tag.
        if (impostazione.modo == AssistenteInAscolto.Modo.SEMPRE) {
            val riga = voce(
                null,
                "Anche i miei messaggi",
                "Risponde anche a quello che scrivi tu, senza tag: serve per esempio a un traduttore",
            )
            riga.addView(Switch(contesto).apply {
                isChecked = impostazione.ancheMiei
                setOnCheckedChangeListener { _, acceso ->
                    val ora = AssistenteInAscolto.di(contesto, chat) ?: impostazione
                    AssistenteInAscolto.imposta(
                        contesto, chat, ai.id, ora.modo, ora.strumenti, ancheMiei = acceso,
                    )
                    disegna()
                }
            })
            layout.addView(riga)
        }

        layout.addView(voce(null, "Toglila da questa chat",
            "Smette di ascoltare. Le liste qui sotto restano") {
            // Removal stores SPENTO with tools off but keeps the AI id. The tool logs are not
            // touched here.
            AssistenteInAscolto.imposta(contesto, chat, ai.id, AssistenteInAscolto.Modo.SPENTO, strumenti = false)
            disegna()
        })

        // --- Come si comporta qui -----------------------------------------
        layout.addView(Stile.etichetta(contesto, "Come si comporta qui").apply {
            setPadding(Stile.dp(contesto, 16), Stile.dp(contesto, 14), Stile.dp(contesto, 16), Stile.dp(contesto, 2))
        })

        val istruzioni = impostazione.istruzioni
        layout.addView(voce(
            simbolo(R.drawable.ic_file),
            if (istruzioni.isBlank()) "Istruzioni per questa chat"
            else istruzioni.take(140),
            "In più delle istruzioni che ha in rubrica: cosa fa qui, con chi parla, cosa deve raccogliere",
        ) {
            // The editor starts with the stored instructions. Annulla closes it without saving.
            val campo = EditText(contesto).apply {
                setText(impostazione.istruzioni)
                hint = "Es.: raccogli i problemi del reparto e riassumili il venerdì"
                minLines = 10
                maxLines = 22
                gravity = Gravity.TOP
                isVerticalScrollBarEnabled = true
            }
            Dialogo(contesto)
                .setTitle("Istruzioni per questa chat")
                .setView(campo)
                .setPositiveButton("Salva") { _, _ ->
                    val ora = AssistenteInAscolto.di(contesto, chat) ?: impostazione
                    AssistenteInAscolto.imposta(
                        contesto, chat, ai.id, ora.modo, ora.strumenti,
                        istruzioni = campo.text.toString(),
                    )
                    disegna()
                }
                .setNegativeButton("Annulla", null)
                .show()
        })

        layout.addView(Stile.etichetta(contesto, "Strumenti").apply {
            setPadding(Stile.dp(contesto, 16), Stile.dp(contesto, 14), Stile.dp(contesto, 16), Stile.dp(contesto, 2))
        })
        val conStrumenti = voce(
            simbolo(R.drawable.ic_stella),
            "Può usare i suoi strumenti",
            if (ai.strumenti.isEmpty()) "Questa AI non ha strumenti: sceglili nelle sue impostazioni"
            else "${ai.strumenti.size} strumenti, coi TUOI permessi su SoWay: " +
                "chi scrive qui li fa usare a lei. Le tue conversazioni restano chiuse",
        )
        conStrumenti.addView(Switch(contesto).apply {
            isChecked = impostazione.strumenti
            setOnCheckedChangeListener { _, acceso ->
                AssistenteInAscolto.imposta(contesto, chat, ai.id, impostazione.modo, acceso)
                disegna()
            }
        })
        layout.addView(conStrumenti)

        layout.addView(voce(
            simbolo(R.drawable.ic_chat),
            "Impostazioni di ${ai.nome}",
            "Istruzioni, modello, strumenti",
        ) { startActivity(Intent(this, AiActivity::class.java).putExtra("ai", ai.id)) })

        // --- Memoria degli strumenti ---------------------------------------
        // Quali strumenti ha usato qui e con che esito, i più recenti prima.
        for ((riuscito, intestazione) in listOf(true to "Strumenti riusciti", false to "Strumenti falliti")) {
            // The stored order is reversed so the most recent cases come first.
            val casi = MemoriaStrumenti.lista(contesto, chat, riuscito).reversed()
            // The header counts every stored case, even those beyond the 40 rows shown below.
            layout.addView(Stile.etichetta(contesto, "$intestazione · ${casi.size}").apply {
                setPadding(Stile.dp(contesto, 16), Stile.dp(contesto, 14), Stile.dp(contesto, 16), Stile.dp(contesto, 2))
            })
            if (casi.isEmpty()) {
                layout.addView(Stile.nota(
                    contesto,
                    if (riuscito) "Ancora nessuno. Ogni strumento che va a buon fine finisce qui, con la frase da cui l'AI ha capito che serviva e la risposta."
                    else "Ancora nessuno. Gli strumenti che danno errore finiscono qui: l'AI li usa per non ripetere lo stesso sbaglio."
                ).apply {
                    setPadding(Stile.dp(contesto, 16), Stile.dp(contesto, 2), Stile.dp(contesto, 16), Stile.dp(contesto, 6))
                })
            }
            // Only the first 40 rows are shown. With 55 failures the header reads 55 but 40 rows
            // appear.
            for (caso in casi.take(40)) {
                layout.addView(voce(
                    null,
                    caso.strumento,
                    "«${caso.frase.take(160)}»\n→ ${caso.esito.take(220)}\n" +
                        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                            .format(Date(caso.quando)),
                ) {
                    Dialogo(contesto)
                        .setTitle(caso.strumento)
                        .setMessage("Frase: ${caso.frase}\n\nArgomenti: ${caso.argomenti}\n\nRisposta: ${caso.esito}")
                        .setPositiveButton("Chiudi", null)
                        .setNegativeButton("Togli dalla lista") { _, _ ->
                            MemoriaStrumenti.togli(contesto, chat, riuscito, caso.quando)
                            disegna()
                        }
                        .show()
                })
            }
            if (casi.isNotEmpty()) {
                // The clear row appears only when the list has cases, and it empties only this
                // outcome's list for this chat.
                layout.addView(voce(null, "Svuota «$intestazione»", "L'AI riparte da zero su questa lista") {
                    MemoriaStrumenti.svuota(contesto, chat, riuscito)
                    disegna()
                })
            }
        }
    }
}
