/*
 * Shows the secret-rooms screen, rebuilt from Stanze on every resume: three fixed entries (create,
 * join with an invite, choose the Tor entrance) followed by one row per saved room. Tapping a row
 * opens StanzaActivity with only the room id, and a long press opens a menu to rename, mute or
 * unmute, or delete or forget the room. Each menu action saves the room's stored copy, updates any
 * live session's copy and then redraws the page. The create and join dialogs hand the typed text
 * to Stanze and open whatever room it returns.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

/**
 * La pagina delle stanze segrete: le stanze salvate, crearne una nuova,
 * entrare con un invito e scegliere l'ingresso in Tor.
 */
class SegretiActivity : Activity() {

    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        // Niente screenshot né anteprime nel multitasking.
        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_SECURE
        )
        // If Stanze.controlla fails, the activity closes before Cipolla.avvia is called, so
        // nothing starts for a refused user.
        if (!Stanze.controlla(this)) { finish(); return }
        Cipolla.avvia(this)
    }

    override fun onResume() {
        super.onResume()
        // Drawing here rather than in onCreate means rooms created, renamed or forgotten in other
        // screens show up when the user comes back.
        disegna()
    }

    // ── la pagina ────────────────────────────────────────────────────────────

    private fun apri(s: Stanze.Stanza) {
        // Only the room id travels in the intent, under the key "stanza".
        startActivity(
            Intent(this, StanzaActivity::class.java).putExtra("stanza", s.id)
        )
    }

    private fun disegna() {
        val c = this
        val pagina = c.pagina("Stanze segrete")

        pagina.addView(
            Stile.nota(
                c,
                "Chat anonime dentro la rete Tor. Non sono legate al tuo numero " +
                    "né al tuo account: chi entra non sa chi sono gli altri. Una " +
                    "stanza vive finché c'è qualcuno dentro; uscito l'ultimo " +
                    "sparisce con quello che c'era scritto. Qui restano solo le " +
                    "chiavi per rientrare."
            ).apply { setPadding(Stile.dp(c, 16), Stile.dp(c, 4), Stile.dp(c, 16), Stile.dp(c, 12)) }
        )

        pagina.addView(c.voce(c.simbolo(R.drawable.ic_nuova_chat),
            "Nuova stanza",
            "La crei tu e sta su questo telefono: solo da qui si apre"
        ) { nuova() })
        pagina.addView(c.voce(c.simbolo(R.drawable.ic_invia),
            "Entra con un invito",
            "Incolla l'invito che ti hanno dato"
        ) { entraCon() })
        pagina.addView(c.voce(c.simbolo(R.drawable.ic_lucchetto),
            "Ingresso in Tor",
            "Entri da " + Ingresso.modo.nome
        ) { startActivity(Intent(c, IngressoActivity::class.java)) })

        // ── le stanze già aperte ─────────────────────────────────────────────
        pagina.addView(Aspetto.filo(c, 0))
        val tutte = Stanze.tutte(c)
        if (tutte.isEmpty()) {
            pagina.addView(Stile.nota(c, "Nessuna stanza.").apply {
                gravity = Gravity.CENTER; setPadding(0, Stile.dp(c, 36), 0, 0)
            })
        }
        for (s in tutte) {
            // La sessione viva, se la stanza è aperta adesso.
            val viva = Stanze.sessione(s.id)?.takeUnless { it.finita }
            // Three cases: an open session shows "Sei dentro · " plus its state; a room of your
            // own says to tap to open it; an invited room says you get in only if it is open. The
            // last two append the password note when serveParola is set.
            val corpo = if (viva != null) {
                "Sei dentro · " + viva.stato
            } else if (s.mia) {
                "Tua: tocca per aprirla" +
                    (if (s.serveParola) " · con parola d'accesso" else "")
            } else {
                "Invito: entri se è aperta" +
                    (if (s.serveParola) " · con parola d'accesso" else "")
            }
            // A muted room (avvisi false) gets the 🔇 mark after its name.
            val riga = c.voce(c.simbolo(R.drawable.ic_lucchetto),
                s.nome + (if (s.avvisi) "" else "  🔇"), corpo
            ) { apri(s) }
            // Returning true consumes the long press, so it does not also fire the tap that opens
            // the room.
            riga.setOnLongClickListener { menu(s); true }
            pagina.addView(riga)
        }
    }

    // ── nuova stanza ─────────────────────────────────────────────────────────

    private fun nuova() {
        val c = this
        val colonna = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Stile.dp(c, 20), Stile.dp(c, 8), Stile.dp(c, 20), 0)
        }
        val nome = EditText(c).apply {
            hint = "Un nome, solo per te"
            setInputType(InputType.TYPE_CLASS_TEXT)
        }
        val parola = EditText(c).apply {
            hint = "Parola d'accesso (facoltativa)"
            setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        }
        colonna.addView(nome)
        colonna.addView(parola)
        colonna.addView(
            Stile.nota(
                c,
                "Il nome resta su questo telefono. La parola d'accesso dilla " +
                    "a voce a chi inviti: senza, anche con l'invito non si entra " +
                    "e non si legge."
            )
        )
        // The password field may be left empty, in which case Stanze.crea gets an empty string;
        // the created room opens straight away.
        Dialogo(c).setTitle("Nuova stanza segreta")
            .setView(colonna)
            .setNegativeButton("Annulla", null)
            .setPositiveButton("Crea") { _, _ ->
                apri(Stanze.crea(c, nome.text.toString(), parola.text.toString()))
            }.show()
    }

    // ── entra con un invito ──────────────────────────────────────────────────

    private fun entraCon() {
        val c = this
        val caella = EditText(c).apply {
            hint = "http://….onion/s/#i.…"
            setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        }
        Dialogo(c).setTitle("Entra con un invito")
            .setView(caella)
            .setNegativeButton("Annulla", null)
            .setPositiveButton("Entra") { _, _ ->
                val s = Stanze.daInvito(c, caella.text.toString())
                // A null from Stanze.daInvito means the pasted text was not accepted as an invite,
                // so only a toast is shown and nothing opens.
                if (s == null) {
                    Lingua.toast(c, "Non è un invito a una stanza.",
                        Toast.LENGTH_LONG).show()
                } else {
                    apri(s)
                }
            }.show()
    }

    // ── il menu di una stanza ────────────────────────────────────────────────

    private fun menu(s: Stanze.Stanza) {
        // Labels and actions are kept as pairs in one list, so the index the dialog returns picks
        // the matching action.
        val scelte = mutableListOf<Pair<String, () -> Unit>>()
        scelte += "Rinomina" to {
            val e = EditText(this).apply { setText(s.nome) }
            Dialogo(this).setTitle("Rinomina").setView(e)
                .setNegativeButton("Annulla", null)
                .setPositiveButton("Salva") { _, _ ->
                    val aggiornata = Stanze.stanza(this, s.id) ?: s
                    // The name is trimmed and cut to 40 characters, and a blank result keeps the
                    // old name: "   " leaves the name unchanged, and a 50-character name keeps its
                    // first 40.
                    val nome = e.text.toString().trim().take(40).ifBlank { s.nome }
                    Stanze.salva(this, aggiornata.copy(nome = nome))
                    // A live session saves its own copy later: it takes the new name too.
                    Stanze.sessione(s.id)?.let { it.stanza = it.stanza.copy(nome = nome) }
                    disegna()
                }.show()
        }
        scelte += (if (s.avvisi) "Spegni gli avvisi"
            else "Accendi gli avvisi") to {
            val aggiornata = Stanze.stanza(this, s.id) ?: s
            // The new value is the opposite of what the row showed when the menu opened, and it is
            // written over the freshly read copy.
            Stanze.salva(this, aggiornata.copy(avvisi = !s.avvisi))
            // As with renaming, an open session gets the same value so it does not overwrite the
            // change when it saves its own copy.
            Stanze.sessione(s.id)?.let { it.stanza = it.stanza.copy(avvisi = !s.avvisi) }
            disegna()
        }
        scelte += (if (s.mia) "Elimina (non si potrà più riaprire)"
            else "Dimentica") to {
            // The warning differs because the key to a room of your own exists only on this phone,
            // while a forgotten invited room can be rejoined with the invite.
            Dialogo(this).setMessage(
                if (s.mia)
                    "Eliminare «" + s.nome +
                        "»? La chiave per aprirla sta solo qui: senza, la stanza non " +
                        "si riapre più."
                else "Dimenticare «" + s.nome + "»? Per rientrare servirà di nuovo l'invito."
            )
                .setNegativeButton("Annulla", null)
                .setPositiveButton(
                    if (s.mia) "Elimina" else "Dimentica"
                ) { _, _ -> Stanze.dimentica(this, s.id); disegna() }.show()
        }
        Dialogo(this).setTitle(s.nome)
            .setItems(scelte.map { it.first }.toTypedArray()) { _, i -> scelte[i].second() }
            .show()
    }
}
