/*
 * Builds the settings screen as a vertical list of rows, each made by voce from an icon, a title,
 * a subtitle and an optional tap action. disegna fills the list from the current stored state. It
 * runs on every onResume and again after a chat background is chosen. Rows that need the network
 * or disk start a plain Thread, then post the result back with runOnUiThread, and drop it if the
 * activity is finishing. A few rows get a Switch appended, and its listener writes the change
 * straight through. The photo picker is paired with onActivityResult through the SCEGLI_SFONDO
 * request code.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.widget.Switch
import android.widget.Toast
import eu.taldevo.accesso.Accesso
import eu.taldevo.accesso.Forziere
import eu.taldevo.chat.ChiaviDispositivo
import org.json.JSONObject

/**
 * Le impostazioni dell'app.
 */
class ImpostazioniActivity : Activity() {

    /**
     * Assigned in onCreate, which the lifecycle runs before onResume, so disegna and the
     * background threads always find it set.
     */
    private lateinit var forziere: Forziere

    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        forziere = Forziere(this)
    }

    override fun onResume() {
        super.onResume()
        // Redrawing here means that coming back from the profile, privacy, bridge or backup
        // screens shows their updated values without any extra callback.
        disegna()
    }

    private fun disegna() {
        val contenuto = pagina("Impostazioni")

        // Il profilo, in cima: tocca per la foto, il nome, e tutto il resto.
        val mia = Rubrica.Persona(forziere.email ?: "", Profilo.nome(this).ifBlank { "Tu" },
            "", emptyList(), Profilo.fotoMia(this))
        // The profile row uses a Persona built on the spot: the email falls back to an empty
        // string, the name to "Tu" and the subtitle to a hint when the info is blank, and it is
        // drawn as a 60-size round avatar.
        contenuto.addView(voce(Aspetto.tondo(this, mia, 60), mia.nome,
            Profilo.info(this).ifBlank { "Tocca per la foto, il nome e le info" }) {
            startActivity(Intent(this, ProfiloActivity::class.java))
        }.apply {
            // Only this row gets the 16 by 20 dp padding, set after voce returns, so it stands
            // taller than the rows below it.
            setPadding(Stile.dp(this@ImpostazioniActivity, 16), Stile.dp(this@ImpostazioniActivity, 20),
                Stile.dp(this@ImpostazioniActivity, 16), Stile.dp(this@ImpostazioniActivity, 20))
        })
        // A separator after the profile; a second one at the bottom sets the logout row apart.
        contenuto.addView(Aspetto.filo(this, 0))

        // La scelta della lingua.
        contenuto.addView(voce(
            simbolo(R.drawable.ic_discover), "Lingua",
            Lingua.SCELTE.firstOrNull { it.first == Lingua.scelta(this) }?.second ?: "") {
            // The checked item is the index of the current choice in SCELTE; if the current code
            // is not in the list, indexOfFirst gives -1 and no item starts checked.
            val scelte = Lingua.SCELTE
            Dialogo(this).setTitle("Lingua")
                .setSingleChoiceItems(scelte.map { it.second }.toTypedArray(),
                    scelte.indexOfFirst { it.first == Lingua.scelta(this) }) { di, i ->
                    di.dismiss()
                    // Picking the language already in use only closes the dialog, so it doesn't
                    // restart the app for nothing.
                    if (scelte[i].first == Lingua.scelta(this)) return@setSingleChoiceItems
                    Lingua.scegli(this, scelte[i].first)
                    // Si riparte da capo, così ogni schermo si rifà nella nuova lingua.
                    finishAffinity()
                    // finishAffinity has already closed this task's activities, so the app
                    // restarts from CasaActivity with every screen built again.
                    startActivity(Intent(this, CasaActivity::class.java))
                }
                .setNegativeButton("Annulla", null)
                .show()
        })

        // La riservatezza: chi vede il tuo profilo, e i gruppi che ti aggiungono.
        contenuto.addView(voce(
            simbolo(R.drawable.ic_lucchetto), "Privacy",
            "Foto del profilo, info, conferme di lettura, gruppi, contatti bloccati") {
            startActivity(Intent(this, RiservatezzaActivity::class.java))
        })

        // Il ponte con WhatsApp: visibile solo se WhatsApp è installato.
        if (Ponte.haWhatsApp(this)) {
            // The order of the branches matters: both directions are tested first. For example,
            // importaTutti true with mandaTutti 0 reaches the second branch, and importaTutti
            // false with mandaTutti 2 reaches the third. mandaTutti counts as on whenever it is
            // not zero.
            val stato = when {
                Ponte.importaTutti(this) && Ponte.mandaTutti(this) != 0 -> "acceso nei due sensi"
                Ponte.importaTutti(this) -> "ricevi qui da tutti"
                Ponte.mandaTutti(this) != 0 -> "mandi anche su WhatsApp"
                else -> "spento (si può accendere anche chat per chat)"
            }
            contenuto.addView(voce(
                simbolo(R.drawable.ic_invia), "WhatsApp",
                "Porta qui i messaggi di WhatsApp, e manda su WhatsApp quello che scrivi: $stato") {
                startActivity(Intent(this, PonteActivity::class.java))
            })
        }

        // Le ricerche nel deep web: un lavoro di SoWay, si mostra solo se l'account
        // ne ha uno, e lo decidi tu se farlo lavorare.
        if (forziere.haSoway()) {
            val scheda = voce(
                simbolo(R.drawable.ic_lucchetto),
                "Ricerche nel deep web per SoWay",
                "Il tuo spazio SoWay ha uno strumento che cerca nel deep web: la ricerca la fa " +
                    "questo telefono, passando da Tor, quando la chiedi da lì. Solo cercare e leggere " +
                    "pagine; le tue chat non c'entrano.")
            // The switch is set from LavoriSoway.accesi before its listener is attached, so this
            // first value doesn't call accendi.
            val spia = Switch(this)
            spia.isChecked = LavoriSoway.accesi(this)
            // Each toggle is saved at once through LavoriSoway.accendi; nothing else on this
            // screen changes.
            spia.setOnCheckedChangeListener { _, acceso ->
                LavoriSoway.accendi(this, acceso)
            }
            scheda.addView(spia)
            contenuto.addView(scheda)
        }

        // Le opzioni sviluppatore, solo se sbloccate.
        if (Sviluppatore.sbloccato(this)) {
            contenuto.addView(voce(
                simbolo(R.drawable.ic_chiave), "Opzioni sviluppatore",
                "Working With Web: versioni, cifratura, deposito, registro dell'app, cache") {
                startActivity(Intent(this, SviluppatoreActivity::class.java))
            })
        }

        // Le stanze segrete: spente di serie.
        val stanze = voce(
            simbolo(R.drawable.ic_lucchetto), "Stanze segrete (Tor)",
            "Chat di gruppo anonime che passano dalla rete Tor. Spente di serie: accese, FroWay " +
                "può avviare Tor sul telefono quando entri in una stanza. Spegnendole si esce da " +
                "tutte le stanze.")
        // Same pattern as the SoWay switch: the initial state comes from Stanze.attive, and each
        // toggle goes to Stanze.accendi.
        val spiaStanze = Switch(this)
        spiaStanze.isChecked = Stanze.attive(this)
        spiaStanze.setOnCheckedChangeListener { _, acceso -> Stanze.accendi(this, acceso) }
        stanze.addView(spiaStanze)
        contenuto.addView(stanze)

        // Le autorizzazioni: cosa l'app chiede al telefono, e com'è adesso.
        contenuto.addView(voce(
            simbolo(R.drawable.ic_chiave), "Autorizzazioni",
            "Cosa FroWay può fare sul telefono: contatti, notifiche, microfono, tastiera, WhatsApp… e com'è adesso") {
            startActivity(Intent(this, AutorizzazioniActivity::class.java))
        })

        // A che account sei e quali servizi sono collegati.
        val servizi = forziere.sistemiCollegati()
        // The row has no tap action. An empty service list reads "nessun servizio", and the
        // personal space line is added only when sowaySito is neither null nor blank.
        contenuto.addView(voce(
            simbolo(R.drawable.ic_persona), "Account",
            forziere.email.orEmpty() + "\n" +
            "Collegato a ${if (servizi.isEmpty()) "nessun servizio" else servizi.joinToString(", ")}" +
                (forziere.sowaySito?.takeIf { it.isNotBlank() }?.let { "\nIl tuo spazio: $it" } ?: "")))

        // Chi ti trova col numero di telefono: l'interruttore resta spento finché
        // non si legge lo stato dallo spazio.
        val trovabile = voce(
            simbolo(R.drawable.ic_lucchetto), "Fatti trovare dal numero",
            "Chi ha il tuo numero ti trova su FroWay e può scriverti, anche se tu non hai il suo. Spegnendo non compari più a chi cerca il tuo numero.")
        // It starts disabled and unchecked; only leggiVisibile turns it on, once the server
        // answers. Without a SoWay account it stays disabled, because leggiVisibile is never
        // called.
        val spiaNumero = Switch(this).apply { isEnabled = false }
        trovabile.addView(spiaNumero)
        contenuto.addView(trovabile)
        // (l'interruttore si carica e aggiorna in rete, ma solo con un account SoWay)
        if (forziere.haSoway()) leggiVisibile(spiaNumero)

        if (forziere.haSoway()) {
            // The number row opens NumeroActivity; a blank number is shown as "Non ancora letto",
            // and the second part comes from Rubrica.numeroDaVerificare.
            val num = Rubrica.mioNumero(this)
            contenuto.addView(voce(
                simbolo(R.drawable.ic_telefono), "Il tuo numero",
                "${num.ifBlank { "Non ancora letto" }} · " +
                    if (Rubrica.numeroDaVerificare(this)) "da confermare con il codice su WhatsApp" else "confermato") {
                startActivity(Intent(this, NumeroActivity::class.java))
            })
        }

        if (forziere.haSoway()) {
            val scheda = voce(
                simbolo(R.drawable.ic_persona),
                "Usa anche la rubrica del tuo spazio",
                "I contatti della tua attività su SoWay contano come quelli del telefono: " +
                    "chi di loro usa FroWay compare fra le persone a cui scrivere.")
            // The initial isChecked is set inside apply, before the listener below exists, so
            // building the row doesn't start a refresh.
            val spia = Switch(this).apply {
                isChecked = Rubrica.usaLoSpazio(this@ImpostazioniActivity)
            }
            spia.setOnCheckedChangeListener { _, acceso ->
                Rubrica.impostaUsaLoSpazio(this, acceso)
                // The worker holds only the application context for the refresh itself. The toast
                // uses the activity, so it is skipped if the activity is finishing by the time the
                // result comes back.
                val app = applicationContext
                Thread {
                    val esito = Rubrica.aggiorna(app, forziere)
                    runOnUiThread {
                        if (!isFinishing) Lingua.toast(this,
                            if (esito.riuscito) "Rubrica aggiornata: ${esito.trovati} persone su FroWay."
                            else esito.messaggio, Toast.LENGTH_LONG).show()
                    }
                }.start()
            }
            scheda.addView(spia)
            contenuto.addView(scheda)

            // Il percorso di andata: la rubrica del telefono diventa quella dello spazio.
            contenuto.addView(voce(simbolo(R.drawable.ic_invia),
                "Copia la rubrica del telefono nel tuo spazio",
                "Nome e numero dei contatti del telefono diventano contatti della tua attività " +
                    "su SoWay. Quelli che ci sono già non si toccano.") {
                // A count of zero can mean two things. haIlPermesso tells them apart, so the user
                // learns whether the address book is empty or the contacts permission is missing,
                // and no dialog opens.
                val trovati = Rubrica.quantiNelTelefono(this)
                if (trovati == 0) {
                    Lingua.toast(this, if (Rubrica.haIlPermesso(this))
                        "Nella rubrica del telefono non ci sono numeri da copiare."
                    else "Manca il permesso di leggere i contatti.", Toast.LENGTH_LONG).show()
                    return@voce
                }
                Dialogo(this)
                    .setTitle("Copiare $trovati contatti?")
                    .setMessage("Mando al tuo spazio SoWay il nome e il numero di $trovati contatti " +
                        "del telefono. Niente foto, email o altro. Quelli che nello spazio ci sono " +
                        "già (stesso numero) restano come sono.")
                    .setNegativeButton("Annulla", null)
                    .setPositiveButton("Copia") { _, _ ->
                        val app = applicationContext
                        // The short toast appears before the upload starts, because the copy runs
                        // on a background thread and may take a while.
                        Lingua.toast(this, "Copio i contatti...", Toast.LENGTH_SHORT).show()
                        Thread {
                            val esito = Rubrica.versaNelloSpazio(app, forziere)
                            // Here esito is already the text to show. The toast uses the
                            // application context, so it still appears after this activity has
                            // closed.
                            runOnUiThread { Lingua.toast(app, esito, Toast.LENGTH_LONG).show() }
                        }.start()
                    }
                    .show()
            })
        }

        // La chiave pubblica di questo telefono, con la sua impronta.
        val chiave = if (ChiaviDispositivo.esiste()) ChiaviDispositivo.pubblica() else null
        // Read from the "froway_stato" preferences; if the flag was never written, the default
        // false gives the "not yet published" text.
        val pubblicata = getSharedPreferences("froway_stato", MODE_PRIVATE)
            .getBoolean("chiave_pubblicata", false)
        // chiave is null only when ChiaviDispositivo.esiste is false, and then the row reports
        // that encrypted chats won't work. When nelChip is false, a note about the key not being
        // kept in the chip is added.
        contenuto.addView(voce(
            simbolo(R.drawable.ic_chiave), "La chiave di questo telefono",
            if (chiave == null) "Non sono riuscito a crearla: le chat cifrate qui non funzionano."
            else "Impronta: ${ChiaviDispositivo.impronta(chiave)}\n" +
                (if (pubblicata) "Pubblicata sul tuo spazio: chi ti scrive può trovarti."
                 else "Non ancora pubblicata sul tuo spazio: riprovo alla prossima apertura.") +
                "\nI messaggi si aprono solo su questo telefono. Se lo perdi o reinstalli " +
                "l'app, le conversazioni vecchie non si recuperano." +
                (if (ChiaviDispositivo.nelChip()) "" else
                    "\nQuesto telefono ha un Android precedente al 12: la chiave la custodisce " +
                    "l'app, chiusa dal sistema, e non il chip.")))

        // Il backup cifrato su Drive.
        val ultimo = Backup.ultimoIl(this)
        // Backup.ultimoIl returning 0L is read as never backed up; any other value is formatted by
        // Aspetto.quando.
        contenuto.addView(voce(
            simbolo(R.drawable.ic_file), "Backup delle chat",
            "Su Google Drive, chiuso con una parola tua. " +
            if (ultimo == 0L) "Mai fatto da questo telefono."
            else "Ultimo: ${Aspetto.quando(ultimo)}.") {
            startActivity(Intent(this, BackupActivity::class.java))
        })

        // La tastiera FroWay si accende dalle impostazioni del telefono.
        contenuto.addView(voce(
            simbolo(R.drawable.ic_tastiera), "Tastiera FroWay",
            "Una tastiera con la modalità segreta: quello che scrivi in un'altra app " +
                "(WhatsApp, SMS, mail) parte cifrato per la persona che scegli. " +
                "Per leggere un messaggio cifrato ricevuto: tienilo premuto, «Copia», " +
                "e nella tastiera «Mostra»; da lì entra anche nella vostra chat di FroWay. " +
                "Tocca per accenderla fra le tastiere del telefono.") {
            // runCatching keeps the tap from crashing if no activity handles the input method
            // settings intent. The instruction toast is shown in either case.
            runCatching {
                startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
            }
            Lingua.toast(this,
                "Accendi «FroWay» nell'elenco. Poi la scegli dal tasto delle tastiere mentre scrivi.",
                Toast.LENGTH_LONG).show()
        })

        // La bolla che galleggia sopra le altre app.
        val bolla = voce(
            simbolo(R.drawable.ic_chat), "Modalità bolla",
            "Una bolla che galleggia sopra le altre app: la tocchi e scrivi senza aprire " +
                "FroWay. Finché è accesa i messaggi arrivano da soli.")
        // The switch shows on only if the bubble preference is on and the overlay permission is
        // still granted. If the permission was revoked, it shows off.
        val spiaBolla = Switch(this).apply {
            isChecked = Bolla.accesa(this@ImpostazioniActivity) &&
                Settings.canDrawOverlays(this@ImpostazioniActivity)
        }
        spiaBolla.setOnCheckedChangeListener { tocco, acceso ->
            if (!acceso) {
                Bolla.ferma(this)
            } else if (!Settings.canDrawOverlays(this)) {
                // Setting isChecked to false here calls this listener again with acceso false,
                // which takes the first branch and calls Bolla.ferma.
                tocco.isChecked = false
                Lingua.toast(this,
                    "Dai a FroWay il permesso di stare sopra le altre app, poi riaccendi la bolla.",
                    Toast.LENGTH_LONG).show()
                // chiediPermesso supplies the intent for the overlay permission screen;
                // runCatching covers devices where it can't be opened.
                runCatching { startActivity(Bolla.chiediPermesso(this)) }
            } else {
                Bolla.avvia(this)
            }
        }
        bolla.addView(spiaBolla)
        contenuto.addView(bolla)

        // Lo sfondo delle chat: quello di partenza, un colore, o una foto tua.
        contenuto.addView(voce(
            simbolo(R.drawable.ic_immagine), "Sfondo delle chat",
            when (Sfondo.tipo(this)) {
                "foto" -> "Una tua foto"
                "colore" -> "Un colore pieno"
                else -> "Quello di partenza"
            }) { scegliSfondo() })

        // I tuoi messaggi importanti.
        contenuto.addView(voce(
            simbolo(R.drawable.ic_stella), "Messaggi importanti", "") {
            startActivity(Intent(this, ImportantiActivity::class.java))
        })

        contenuto.addView(Aspetto.filo(this, 0))
        contenuto.addView(voce(
            simbolo(R.drawable.ic_esci), "Esci",
            "Esci anche dalle altre app di Working With Web su questo telefono.") {
            // Logout asks for confirmation first, because Accesso.esci also logs out of the other
            // apps that share this account on the phone.
            Dialogo(this)
                .setTitle("Uscire?")
                .setMessage("Esci anche dalle altre app di Working With Web su questo telefono (Somnio, Creator, Store), se le hai.")
                .setNegativeButton("Resta", null)
                .setPositiveButton("Esci") { _, _ ->
                    Accesso(forziere).esci()      // anche dalle altre app di Working With Web
                    // The local stores are cleared only after Accesso.esci returns, and each one
                    // is emptied in turn before the screen closes.
                    Rubrica.svuota(this)
                    Gruppi.svuota(this)
                    Profilo.svuota(this)
                    Stanze.svuota(this)
                    Ponte.svuota(this)
                    Campanelli.svuota(this)
                    Canali.svuota(this); Assistenti.svuota(this); Sigilli.svuota(this); Tempo.svuota(this)
                    finish()
                }
                .show()
        })

        contenuto.addView(Stile.nota(this, "FroWay 0.9.425491").apply {
            gravity = Gravity.CENTER
            setPadding(0, Stile.dp(this@ImpostazioniActivity, 24), 0, Stile.dp(this@ImpostazioniActivity, 24))
        })
    }

    // ---- Lo sfondo delle chat: la scelta ----

    private fun scegliSfondo() {
        // Index mapping for the dialog: 0 is the default pattern, 1 to COLORI.size are the
        // colours, and the last index is the photo picker. With three colours, voci holds five
        // entries: i equal to 2 picks COLORI[1], and i equal to 4 opens the picker.
        val voci = listOf("Quello di partenza") + Sfondo.COLORI.map { it.first } +
            listOf("Scegli una foto...")
        Dialogo(this)
            .setTitle("Sfondo delle chat")
            .setItems(voci.toTypedArray()) { _, i ->
                when {
                    // disegna runs again right away so the background row shows its new subtitle;
                    // for a photo this happens later, in onActivityResult.
                    i == 0 -> { Sfondo.usaTrama(this); disegna() }
                    i == voci.lastIndex -> try {
                        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT)
                            .setType("image/*")
                            .addCategory(Intent.CATEGORY_OPENABLE), SCEGLI_SFONDO)
                    } catch (_: Exception) {
                        Lingua.toast(this, "Su questo telefono non c'è un'app per scegliere le foto.", Toast.LENGTH_LONG).show()
                    }
                    else -> {
                        // Subtracting one skips the default pattern entry at index 0.
                        Sfondo.usaColore(this, Sfondo.COLORI[i - 1].second)
                        disegna()
                    }
                }
            }
            .show()
    }

    @Deprecated("Activity semplice: niente libreria dei risultati")
    override fun onActivityResult(codice: Int, esito: Int, dati: Intent?) {
        // The photo is applied only when three things hold: the request code is SCEGLI_SFONDO, the
        // result is RESULT_OK and the returned Uri is not null. Any other result is ignored.
        super.onActivityResult(codice, esito, dati)
        val scelta = dati?.data
        if (codice == SCEGLI_SFONDO && esito == RESULT_OK && scelta != null) {
            val app = applicationContext
            Thread {
                // The photo is read off the main thread with the application context. The UI is
                // updated only if the activity is still open: a redraw on success, a toast on
                // failure.
                val riuscita = Sfondo.usaFoto(app, scelta)
                runOnUiThread {
                    if (isFinishing) return@runOnUiThread
                    if (riuscita) disegna()
                    else Lingua.toast(this, "Non riesco a leggere questa foto.", Toast.LENGTH_LONG).show()
                }
            }.start()
        }
    }

    /** Carica e ascolta l'interruttore «fatti trovare dal numero». */
    private fun leggiVisibile(spia: Switch) {
        Thread {
            // Any failure in the call or in parsing the JSON gives null. The switch then stays
            // disabled and unchecked, with no listener. A reply without the "visibile" key counts
            // as visible (true).
            val vero = runCatching {
                val r = Spazio.chiama(forziere,
                    "chat_rubrica_visibile", JSONObject())
                JSONObject(r).optBoolean("visibile", true)
            }.getOrNull()
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                if (vero != null) {
                    spia.isChecked = vero
                    spia.isEnabled = true
                    // The listener is attached only after isChecked has been set from the server
                    // value, so loading it doesn't send an update back.
                    spia.setOnCheckedChangeListener { _, acceso -> cambiaVisibile(spia, acceso) }
                }
            }
        }.start()
    }

    /**
     * The switch is disabled while the request runs, so the user can't start a second one before
     * this one answers.
     */
    private fun cambiaVisibile(spia: Switch, acceso: Boolean) {
        spia.isEnabled = false
        val app = applicationContext
        Thread {
            // Success needs an "ok" field that is true. A missing field, a parse error or a
            // network error all count as failure.
            val ok = runCatching {
                val body = JSONObject().put("visibile", acceso)
                JSONObject(
                    Spazio.chiama(forziere, "chat_rubrica_visibile", body)
                ).optBoolean("ok")
            }.getOrDefault(false)
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                spia.isEnabled = true
                if (!ok) {
                    Lingua.toast(this, "Non riuscito: riprova fra poco.", Toast.LENGTH_LONG).show()
                    // The listener is removed before the switch is set back to !acceso and put
                    // back afterwards. Without this, the revert would call cambiaVisibile and send
                    // the reverse request.
                    spia.setOnCheckedChangeListener(null)
                    spia.isChecked = !acceso
                    spia.setOnCheckedChangeListener { _, vero -> cambiaVisibile(spia, vero) }
                }
            }
        }.start()
    }

    private companion object {
        /**
         * The request code given to startActivityForResult in scegliSfondo, and checked in
         * onActivityResult so that only the photo picker's result is used.
         */
        const val SCEGLI_SFONDO = 61
    }
}
