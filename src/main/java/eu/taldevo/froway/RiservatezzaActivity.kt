/*
 * Builds the privacy settings page and rebuilds it whenever the activity resumes and after each
 * change, reading every current value from Profilo, Scrivendo, Anteprime, Rubrica and StatoChat.
 * Rows with a rule open a single-choice dialog through scegli, which stores the picked code,
 * starts Profilo.giro on a background thread and then redraws. Switch rows write their new value
 * directly and do not redraw. The blocked-contact list at the bottom is recomputed on each draw,
 * and unblocking someone redraws the page so they drop out of it.
 */
package eu.taldevo.froway

import android.app.Activity
import android.widget.Switch

class RiservatezzaActivity : Activity() {

    /**
     * Because pagina calls setContentView, every disegna call replaces the whole content instead
     * of appending to it, so values changed elsewhere show up on return.
     */
    override fun onResume() { super.onResume(); disegna() }

    /**
     * scelte holds rule codes, not positions. The dialog shows their names and preselects the
     * position of adesso, or nothing if indexOf returns -1. For example, with scelte [0, 1] and
     * adesso 1 the second item is checked, and tapping the first passes code 0 to fatto.
     */
    private fun scegli(titolo: String, scelte: List<Int>, adesso: Int, fatto: (Int) -> Unit) {
        // On a tap the dialog closes, fatto saves the code, and giro runs on its own thread with
        // the application context, its exceptions discarded by runCatching. disegna then redraws
        // at once without waiting for giro.
        Dialogo(this).setTitle(titolo)
            .setSingleChoiceItems(scelte.map { Profilo.nomeRegola(it) }.toTypedArray(), scelte.indexOf(adesso)) { d, i ->
                d.dismiss(); fatto(scelte[i]); val c = applicationContext; Thread { runCatching { Profilo.giro(c) } }.start(); disegna()
            }.setNegativeButton("Annulla", null).show()
    }

    private fun disegna() {
        val a = this
        val pagina = a.pagina("Privacy")
        // These three codes are offered for photo and info; the messaging and group rules below
        // offer only 0 and 1.
        val opzioni = listOf(0, 1, 2)

        // The small bottom padding keeps the heading close to the rows it introduces.
        pagina.addView(Stile.etichetta(a, "Chi può vedere le mie informazioni").apply {
            setPadding(Stile.dp(a, 16), Stile.dp(a, 16), Stile.dp(a, 16), Stile.dp(a, 2))
        })
        pagina.addView(a.voce(a.simbolo(R.drawable.ic_immagine), "Foto del profilo",
            Profilo.nomeRegola(Profilo.chiVede(a, "foto"))) {
            // chiVede is read again when the row is tapped, so the dialog preselects the stored
            // value rather than the one shown at draw time.
            scegli("Foto del profilo", opzioni, Profilo.chiVede(a, "foto")) { Profilo.impostaChiVede(a, "foto", it) }
        })
        pagina.addView(a.voce(a.simbolo(R.drawable.ic_file), "Info",
            Profilo.nomeRegola(Profilo.chiVede(a, "info"))) {
            scegli("Info", opzioni, Profilo.chiVede(a, "info")) { Profilo.impostaChiVede(a, "info", it) }
        })
        // This row is given no action, so it is not clickable and only shows text.
        pagina.addView(a.voce(a.simbolo(R.drawable.ic_orologio), "Ultimo accesso e online",
            "Nessuno. FroWay non dice a nessuno quando sei collegato."))

        pagina.addView(a.voce(a.simbolo(R.drawable.ic_spunte), "Conferme di lettura",
            "Se le spegni non mandi le spunte azzurre e non vedi quelle degli altri. Nei gruppi non ci sono mai.").apply {
            // The switch is appended after the weighted text column, so it sits at the right edge.
            // The listener is attached after isChecked is set, so the initial value triggers no
            // write.
            addView(Switch(a).apply { isChecked = Profilo.conferme(a)
                setOnCheckedChangeListener { _, v -> Profilo.impostaConferme(a, v) } })
        })

        pagina.addView(Aspetto.filo(a, 0))
        pagina.addView(a.voce(a.simbolo(R.drawable.ic_chat), "«Sta scrivendo»",
            "Mentre scrivi gli altri lo vedono sotto il tuo nome, e tu vedi quando scrivono loro. È un segnale cifrato che dura pochi secondi. Se lo spegni non lo mandi e non vedi quello degli altri.").apply {
            addView(Switch(a).apply { isChecked = Scrivendo.acceso(a)
                setOnCheckedChangeListener { _, v -> Scrivendo.accendi(a, v) } })
        })
        pagina.addView(Aspetto.filo(a, 0))
        pagina.addView(a.voce(a.simbolo(R.drawable.ic_chat), "Anteprime dei link",
            "Sotto un link in chat compaiono titolo e immagine della pagina. Per prepararle il telefono apre la pagina, e il sito vede che è stata aperta. Se le spegni, i link restano toccabili ma senza anteprima.").apply {
            addView(Switch(a).apply { isChecked = Anteprime.accese(a)
                setOnCheckedChangeListener { _, v -> Anteprime.accendi(a, v) } })
        })

        pagina.addView(Aspetto.filo(a, 0))
        // Code 0 gets the open text, and any other value gets the contacts-only text.
        pagina.addView(a.voce(a.simbolo(R.drawable.ic_chat), "Chi può scrivermi",
            Profilo.nomeRegola(Profilo.chiMiScrive(a)) +
                if (Profilo.chiMiScrive(a) == 0)
                    " · chiunque abbia il tuo numero; chi non conosci lo vedi col suo numero e lo puoi bloccare"
                else " · chi non è fra i tuoi contatti non può scriverti né chiamarti, a meno che non gli abbia scritto tu per primo") {
            scegli("Chi può scrivermi", listOf(0, 1), Profilo.chiMiScrive(a)) {
                Profilo.impostaChiMiScrive(a, it)
            }
        })
        pagina.addView(a.voce(a.simbolo(R.drawable.ic_persona), "Gruppi",
            "Chi può aggiungermi a un gruppo: ${Profilo.nomeRegola(Profilo.chiMiAggiunge(a)).lowercase()}") {
            scegli("Chi può aggiungermi ai gruppi", listOf(0, 1), Profilo.chiMiAggiunge(a)) {
                Profilo.impostaChiMiAggiunge(a, it)
            }
        })
        pagina.addView(a.voce(a.simbolo(R.drawable.ic_telefono), "Silenzia le chiamate di chi non conosco",
            "Le chiamate dai numeri che non hai in rubrica non squillano: le trovi fra le chiamate perse.").apply {
            addView(Switch(a).apply { isChecked = Profilo.silenziaSconosciuti(a)
                setOnCheckedChangeListener { _, v -> Profilo.impostaSilenziaSconosciuti(a, v) } })
        })
        pagina.addView(a.voce(a.simbolo(R.drawable.ic_lucchetto), "Proteggi l'indirizzo IP nelle chiamate",
            "Le chiamate passano sempre dal nostro ripetitore: chi parla con te non vede da dove ti colleghi. Restano cifrate da capo a fondo; la qualità può scendere un po'.").apply {
            addView(Switch(a).apply { isChecked = Profilo.proteggiIp(a)
                setOnCheckedChangeListener { _, v -> Profilo.impostaProteggiIp(a, v) } })
        })

        // Elenco dei contatti bloccati; ognuno si sblocca toccandolo.
        pagina.addView(Aspetto.filo(a, 0))
        // The filter runs on every draw, so a contact unblocked here disappears on the next
        // redraw.
        val bloccati = (Rubrica.persone(a) + Rubrica.altri(a))
            .filter { StatoChat.bloccata(a, it.id) }
        // The heading shows the count, e.g. three blocked contacts give "Contatti bloccati · 3".
        pagina.addView(Stile.etichetta(a,
            if (bloccati.isEmpty()) "Nessun contatto bloccato"
            else "Contatti bloccati · ${bloccati.size}").apply {
            setPadding(Stile.dp(a, 16), Stile.dp(a, 16), Stile.dp(a, 16), Stile.dp(a, 2))
        })
        pagina.addView(Stile.nota(a,
            "Chi è bloccato non ti scrive, non ti chiama e non riceve più la tua foto. Non viene avvisato. Per bloccare qualcuno tieni premuta la sua chat.").apply {
            setPadding(Stile.dp(a, 16), 0, Stile.dp(a, 16), Stile.dp(a, 8))
        })
        for (persona in bloccati) {
            pagina.addView(a.voce(Aspetto.tondo(a, persona, 44), persona.nome,
                "Tocca per sbloccare") {
                Dialogo(a)
                    .setMessage("Sbloccare ${persona.nome}?")
                    .setNegativeButton("Annulla", null)
                    .setPositiveButton("Sblocca") { _, _ -> StatoChat.blocca(a, persona.id, false); disegna() }
                    .show()
            })
        }
    }
}
