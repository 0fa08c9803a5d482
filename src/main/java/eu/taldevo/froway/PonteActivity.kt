/*
 * Builds a settings screen for the bridge between this app and WhatsApp, made of switch rows and
 * tappable rows that read and write their values through Ponte. Each switch that needs a system
 * permission turns itself back off when the permission is missing and offers a dialog that opens
 * the system screen for granting it. Rows that open a choice dialog save the choice and then call
 * disegna again, so their subtitles are rebuilt from the new stored value. disegna also runs on
 * every onResume, so returning from system settings redraws the switches against the permissions
 * held at that moment.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.Intent
import android.widget.Switch

/**
 * Impostazioni del ponte con WhatsApp: quali messaggi portare qui, se mandare
 * anche su WhatsApp quello che si scrive in FroWay e, con tutti e due installati,
 * da quale WhatsApp scrivere in una chat nuova.
 */
class PonteActivity : Activity() {

    /**
     * Redrawing here is what makes a permission granted in system settings show up when the user
     * comes back, since every switch state is computed inside disegna.
     */
    override fun onResume() { super.onResume(); disegna() }

    /**
     * runCatching discards any exception from startActivity, such as when no screen handles the
     * intent, so a failed launch only closes the dialog.
     */
    private fun serve(titolo: String, testo: String, apri: Intent) {
        Dialogo(this).setTitle(titolo).setMessage(testo)
            .setNegativeButton("Annulla", null)
            .setPositiveButton("Apri") { _, _ -> runCatching { startActivity(apri) } }
            .show()
    }

    private fun disegna() {
        val pag = pagina("WhatsApp")

        pag.addView(Stile.nota(this,
            "Chi usa FroWay continua a ricevere e a scrivere su WhatsApp, da qui. " +
            "Queste scelte valgono per tutte le chat; nelle info di ogni contatto si può fare diversamente per lui."
        ).apply {
            // Side padding of 16 dp lines the note up with the rows below it; top and bottom are 6
            // and 10 dp.
            setPadding(Stile.dp(this@PonteActivity, 16), Stile.dp(this@PonteActivity, 6),
                Stile.dp(this@PonteActivity, 16), Stile.dp(this@PonteActivity, 10))
        })

        // Tutti i messaggi. Senza il permesso di leggere le notifiche l'interruttore
        // resta spento e porta alla schermata dove chiederlo.
        pag.addView(voce(simbolo(R.drawable.ic_chat), "Porta qui tutti i messaggi di WhatsApp",
            "Ogni messaggio che ricevi su WhatsApp compare anche qui, con scritto «Da WA». Chi ti scrive " +
            "e non usa FroWay ha lo stesso la sua conversazione. Solo le chat a due, non i gruppi; solo il testo, " +
            "e solo quello che WhatsApp ti notifica.").also { f ->
            f.addView(Switch(this).apply {
                // The switch shows on only if the stored choice and the notification permission
                // are both present, so a choice saved earlier without the permission still appears
                // off.
                isChecked = Ponte.importaTutti(this@PonteActivity) && Ponte.puoLeggere(this@PonteActivity)
                setOnCheckedChangeListener { b, on ->
                    Ponte.impostaImportaTutti(this@PonteActivity, on)
                    if (on && !Ponte.puoLeggere(this@PonteActivity)) {
                        // Setting isChecked to false fires this same listener again with on false,
                        // which stores off, so after granting the permission the user has to turn
                        // the switch on once more.
                        b.isChecked = false
                        serve("Serve un permesso",
                            "Per vedere qui i messaggi di WhatsApp, FroWay deve poter leggere le notifiche. Guarda " +
                            "solo quelle di WhatsApp; niente esce dal telefono. Nella schermata che si apre " +
                            "accendi «FroWay», poi torna qui.", Ponte.chiediPermesso())
                    }
                }
            })
        })

        // Anche i miei. Serve il permesso di accessibilità, per guardare la
        // finestra di WhatsApp mentre la si usa.
        pag.addView(voce(simbolo(R.drawable.ic_spunte), "Anche i messaggi che mando da WhatsApp",
            "Quando scrivi a qualcuno direttamente da WhatsApp, il messaggio finisce anche nella sua " +
            "conversazione qui, con scritto «Su WA». E quando apri una chat in WhatsApp su questo " +
            "telefono, FroWay recupera i messaggi che gli mancano (per esempio quelli mandati da " +
            "WhatsApp Web). Per farlo deve guardare la schermata di WhatsApp mentre la usi: il campo " +
            "dove scrivi, il tasto «invia» e i messaggi della chat aperta.").also { f ->
            f.addView(Switch(this).apply {
                // Same rule as the first switch, but it checks the accessibility permission
                // through puoGuardare instead of notification access.
                isChecked = Ponte.importaMiei(this@PonteActivity) && Ponte.puoGuardare(this@PonteActivity)
                setOnCheckedChangeListener { b, on ->
                    Ponte.impostaImportaMiei(this@PonteActivity, on)
                    // Turning the switch back off here re-enters the listener with on false, so
                    // the stored choice goes back to off as well.
                    if (on && !Ponte.puoGuardare(this@PonteActivity)) {
                        b.isChecked = false
                        serve("Serve il permesso di accessibilità",
                            "Nella schermata che si apre cerca «FroWay: messaggi che mandi su WhatsApp» fra le app " +
                            "installate (o i servizi scaricati) e accendilo, poi torna qui. FroWay guarda solo " +
                            "WhatsApp: delle altre app non riceve niente.\n\nSe il telefono dice che " +
                            "l'impostazione è «con restrizioni»: apri Impostazioni › App › FroWay, tocca " +
                            "i tre puntini in alto e scegli «Consenti impostazioni con restrizioni», poi riprova.",
                            Ponte.chiediDiGuardare())
                    }
                }
            })
        })

        // I gruppi: nessun permesso in più da chiedere.
        pag.addView(voce(simbolo(R.drawable.ic_persona), "Anche i gruppi di WhatsApp",
            "Ogni gruppo di WhatsApp ha qui la sua conversazione, e i messaggi che arrivano ci entrano " +
            "con il nome di chi li ha scritti. Vale da adesso in poi, e con «porta qui tutti i messaggi" +
            "» acceso.").also { f ->
            f.addView(Switch(this).apply {
                // No permission is involved, so the switch mirrors only the stored choice and is
                // saved as it is toggled.
                isChecked = Ponte.importaGruppi(this@PonteActivity)
                setOnCheckedChangeListener { _, on -> Ponte.impostaImportaGruppi(this@PonteActivity, on) }
            })
        })

        // Lo storico arriva dall'esportazione della chat fatta in WhatsApp.
        pag.addView(voce(simbolo(R.drawable.ic_file), "Importa i messaggi di prima",
            "Di una persona o di un gruppo. In WhatsApp apri la chat, poi ⋮ › Altro › Esporta chat › " +
            "«Senza media», e fra le app scegli FroWay. Tocca qui per rileggere i passi.") {
            // Tapping the row only shows the steps again; the import itself starts when WhatsApp
            // shares the exported file with this app.
            Dialogo(this)
                .setTitle("Importare lo storico di una chat")
                .setMessage(
                    "1. Apri WhatsApp e la chat (o il gruppo) che vuoi portare qui.\n" +
                    "2. Tocca ⋮ in alto a destra, poi «Altro», poi «Esporta chat».\n" +
                    "3. Scegli «Senza media».\n" +
                    "4. Fra le app a cui mandarla scegli FroWay.\n\n" +
                    "FroWay legge il file e mette i messaggi nella conversazione giusta, con l'ora che " +
                    "avevano. Entrano gli ultimi 2000 messaggi di testo; di foto e vocali resta la riga " +
                    "che dice che c'erano. Le chat di WhatsApp stanno in un archivio suo, cifrato: " +
                    "questo è l'unico modo in cui un'altra app può averle.")
                .setPositiveButton("Apri WhatsApp") { _, _ ->
                    Ponte.pacchetto(this)?.let { pn ->
                        packageManager.getLaunchIntentForPackage(pn)?.let { startActivity(it) }
                    }
                }
                .setNegativeButton("Chiudi", null).show()
        })

        pag.addView(Aspetto.filo(this, 0))

        // Manda anche su WhatsApp quello che si scrive in una chat a due.
        pag.addView(voce(simbolo(R.drawable.ic_invia), "Quando scrivo, manda anche su WhatsApp",
            "${Ponte.nomeManda(Ponte.mandaTutti(this))} · quello che scrivi in una chat a due parte anche " +
            "su WhatsApp. «Cifrato» vale per chi usa FroWay; a chi non lo usa va sempre in chiaro, " +
            "perché non avrebbe con cosa aprirlo.") {
            // q maps each position in the list to the stored mode value, so picking «Sì, in
            // chiaro» at position 1 stores q[1], which is 1. If the stored mode is not in q,
            // indexOf gives -1 as the preselected item.
            val q = listOf(0, 1, 2)
            Dialogo(this).setTitle("Quando scrivo, manda anche su WhatsApp")
                .setSingleChoiceItems(
                    arrayOf("No", "Sì, in chiaro", "Sì, cifrato dove si può"),
                    q.indexOf(Ponte.mandaTutti(this))
                ) { dd, e -> dd.dismiss(); Ponte.impostaMandaTutti(this, q[e]); disegna() }
                .setNegativeButton("Annulla", null).show()
        })

        pag.addView(voce(simbolo(R.drawable.ic_spunte), "Invia da solo",
            "Quando per mandare un messaggio si deve aprire WhatsApp, FroWay tocca «invia» al posto tuo " +
            "e torna qui. Lo fa solo se nel campo c'è proprio il messaggio che hai scritto in FroWay.").also { f ->
            f.addView(Switch(this).apply {
                // Tapping send also relies on the accessibility permission, so this switch follows
                // the same check-and-reset pattern as the switch for messages sent from WhatsApp.
                isChecked = Ponte.toccaInvia(this@PonteActivity) && Ponte.puoGuardare(this@PonteActivity)
                setOnCheckedChangeListener { b, on ->
                    Ponte.impostaToccaInvia(this@PonteActivity, on)
                    if (on && !Ponte.puoGuardare(this@PonteActivity)) {
                        b.isChecked = false
                        serve("Serve il permesso di accessibilità",
                            "Per toccare «invia» in WhatsApp, FroWay deve avere il permesso di accessibilità. " +
                            "Nella schermata che si apre cerca «FroWay: messaggi che mandi su WhatsApp» " +
                            "e accendilo, poi torna qui. FroWay guarda solo WhatsApp.",
                            Ponte.chiediDiGuardare())
                    }
                }
            })
        })

        val trovati = Ponte.installati(this)
        // The row appears only when more than one package is found. With one or none installed
        // there is nothing to choose between.
        if (trovati.size > 1) {
            pag.addView(voce(simbolo(R.drawable.ic_telefono), "WhatsApp e WhatsApp Business",
                "Su questo telefono ci sono tutti e due: FroWay li distingue da solo. Ogni conversazione " +
                "risponde da quello da cui ti è arrivata; per una chat nuova usa quello che stai usando, " +
                "adesso ${Ponte.nomeDi(Ponte.pacchetto(this) ?: "")}. Tocca per cambiarlo.") {
                // nomi keeps the same order as trovati, so the tapped position e picks the
                // matching package in trovati[e].
                val nomi = trovati.map { Ponte.nomeDi(it) }
                Dialogo(this).setTitle("Per una chat nuova, scrivo da")
                    .setSingleChoiceItems(nomi.toTypedArray(), trovati.indexOf(Ponte.pacchetto(this))) { dd, e ->
                        dd.dismiss(); Ponte.impostaPacchetto(this, trovati[e]); disegna()
                    }
                    .setNegativeButton("Annulla", null).show()
            })
        }
        pag.addView(Aspetto.filo(this, 0))

        pag.addView(Stile.nota(this,
            "Come parte un messaggio verso WhatsApp: se nella tendina c'è ancora una notifica di " +
            "quella persona, FroWay risponde a quella e il messaggio parte senza aprire niente. Se non " +
            "c'è, si apre WhatsApp sulla sua chat col testo già scritto: con «Invia da solo» acceso " +
            "FroWay tocca «invia» e torna qui, altrimenti lo tocchi tu.\n\n" +
            "Foto, video, vocali e file che mandi da qui vanno su WhatsApp allo stesso modo, a chi non " +
            "usa FroWay e nelle chat dove hai scelto «in chiaro». Quelli che ricevi su WhatsApp, e le " +
            "chiamate, restano su WhatsApp: qui arriva la riga che dice che c'erano."
        ).apply {
            // The closing note gets more top and bottom padding, 12 and 20 dp, than the opening
            // note above.
            setPadding(Stile.dp(this@PonteActivity, 16), Stile.dp(this@PonteActivity, 12),
                Stile.dp(this@PonteActivity, 16), Stile.dp(this@PonteActivity, 20))
        })
    }
}
