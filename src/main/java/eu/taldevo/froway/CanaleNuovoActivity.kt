/*
 * Builds a new channel from a site's categories or from a news source's sections, all inside one
 * activity whose page is redrawn in place. disegna draws the start page and, once categories are
 * known, the list of things to subscribe to; cerca fetches a site's categories on a worker thread
 * and redraws with them. notizie draws the news page, which searches Google News or filters a
 * source catalogue that is downloaded once and then narrowed locally by notizieMostra. Every
 * choice ends in a name dialog that creates the channel off the UI thread, then opens
 * CanaleActivity with its id and finishes. Two fields are shared across redraws: indietro, the
 * Back handler each page may install, and catalogo, the cached sources.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import eu.taldevo.accesso.Forziere

/**
 * Crea un canale: si sceglie un sito, o una fonte di notizie, e una o più
 * delle sue categorie.
 */
class CanaleNuovoActivity : Activity() {

    /**
     * One-shot Back handler for the current page. disegna clears it at the start of every redraw,
     * so code that wants Back to return somewhere must assign it after calling disegna.
     */
    private var indietro: (() -> Unit)? = null

    // Le fonti del deposito, scaricate una volta e poi filtrate mentre si scrive.
    private var catalogo: List<Canali.Fonte> = emptyList()

    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        // The saved SoWay address is passed as the typed site, but disegna leaves the field empty
        // when it matches that address, because its own button already offers it.
        val sowaySito = Forziere(this).sowaySito
        disegna(sitoScritto = sowaySito ?: "", scelte = null, avviso = "")
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The handler is copied and cleared before it is invoked, because the page it redraws may
        // install a new handler (notizie does). Clearing it afterwards would wipe that new
        // handler. With no handler, Back falls through to the normal activity behaviour.
        val indietro = this.indietro
        if (indietro != null) {
            this.indietro = null
            indietro.invoke()
        } else super.onBackPressed()
    }

    /**
     * Applies 16/8/16/2 dp padding and returns the same view, so a label or note can be wrapped
     * inline inside addView.
     */
    private fun spazio(v: TextView): TextView {
        v.setPadding(Stile.dp(this, 16), Stile.dp(this, 8), Stile.dp(this, 16), Stile.dp(this, 2))
        return v
    }

    /** Chiede al deposito le categorie del sito e ridisegna la pagina con quelle. */
    private fun cerca(indirizzo: String) {
        // Redraws the start page with a waiting note before the network call. Because scelte is
        // null, the start buttons stay visible while loading.
        disegna(indirizzo, null, "Guardo il sito…")
        Thread {
            // Canali.categorie yields the choices and a message. Any failure becomes no choices
            // plus a fixed message, so the page still redraws.
            val (scelte, avviso) = try {
                Canali.categorie(indirizzo)
            } catch (_: Throwable) {
                Pair(null, "Non riesco a raggiungere il deposito.")
            }
            runOnUiThread {
                // The result arrives on the UI thread. It is dropped if the activity is already
                // finishing, so a closed screen is never redrawn.
                if (!isFinishing) disegna(indirizzo, scelte, avviso)
            }
        }.start()
    }

    /** Chiede il nome del canale e lo crea con [crea]; se riesce apre il canale. */
    private fun chiediNome(proposto: String, crea: (String, Context) -> Pair<Canali.Canale?, String>) {
        // The proposed name is cut to 60 characters, and the cursor is placed at its end.
        val casella = EditText(this).apply {
            setText(proposto.take(60))
            setSelection(text.length)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        Dialogo(this)
            .setTitle("Il nome del canale")
            .setView(casella)
            .setMessage("È quello che vede chi lo segue.")
            .setNegativeButton("Annulla", null)
            .setPositiveButton("Crea il canale") { _, _ ->
                val nome = casella.text.toString().trim()
                // A name that is blank after trimming creates nothing.
                if (nome.isEmpty()) return@setPositiveButton
                // The worker thread gets the application context for crea, not the activity.
                val ctx = applicationContext
                Thread {
                    val (canale, errore) = try {
                        crea(nome, ctx)
                    } catch (_: Throwable) {
                        Pair(null, "Non riesco a raggiungere il deposito.")
                    }
                    runOnUiThread {
                        // A null channel means failure, and the message returned by crea is shown.
                        // On success the new channel is opened by id and this screen is closed.
                        if (canale == null) Lingua.toast(
                            this@CanaleNuovoActivity, errore, Toast.LENGTH_LONG).show()
                        else {
                            startActivity(Intent(this@CanaleNuovoActivity, CanaleActivity::class.java)
                                .putExtra(CanaleActivity.ID, canale.id))
                            finish()
                        }
                    }
                }.start()
            }
            .show()
    }

    /**
     * Notizie: si cerca un argomento su Google News, oppure si sceglie una
     * fonte del deposito; l'elenco delle fonti si restringe mentre si scrive.
     */
    private fun notizie(scritto: String = "", ricerca: Canali.Ricerca? = null, avviso: String = "") {
        // "Indietro" torna alla pagina delle scelte.
        indietro = {
            disegna(sitoScritto = Forziere(this).sowaySito ?: "", scelte = null, avviso = "")
        }
        // The field starts with the previous words. setText runs before the text watcher is
        // attached below, so it does not trigger a redraw by itself.
        val campo = Stile.campo(this, "Cerca (es. Agropoli, intelligenza artificiale)",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES).apply {
            setText(scritto)
            setSelection(text.length)
        }
        // Cerca su Google News ciò che è scritto e ridisegna con il risultato.
        fun cercaNotizie(lingua: String) {
            val parole = campo.text.toString().trim()
            // An empty search only shows a short toast and touches no network.
            if (parole.isEmpty()) {
                Lingua.toast(this, "Scrivi cosa cercare.", Toast.LENGTH_SHORT).show()
                return
            }
            // Redraws the news page at once with a waiting note. This builds a fresh field, so the
            // words are carried in the scritto parameter.
            notizie(parole, null, "Cerco su Google News…")
            Thread {
                val (elenco, trovata, errore) = try {
                    // Returns the sources, the search found (or null) and an error text. A failure
                    // becomes an empty list, no search and a fixed message.
                    Canali.fonti(parole, lingua)
                } catch (_: Throwable) {
                    Triple(emptyList<Canali.Fonte>(), null, "Non riesco a raggiungere il deposito.")
                }
                runOnUiThread {
                    if (isFinishing) return@runOnUiThread
                    // A new source list replaces the cache only when it is non-empty. An empty
                    // answer keeps the catalogue already shown.
                    if (elenco.isNotEmpty()) catalogo = elenco
                    // With no search found, the error is shown, or a translated "nothing found" if
                    // the error is blank. For example, a null search with error "" gives "Non ho
                    // trovato notizie.". A found search shows no note.
                    val nuovoAvviso = if (trovata == null) {
                        errore.ifBlank { Lingua.t("Non ho trovato notizie.") }
                    } else ""
                    notizie(parole, trovata, nuovoAvviso)
                }
            }.start()
        }
        pagina("Notizie").apply {
            addView(LinearLayout(this@CanaleNuovoActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(Stile.dp(this@CanaleNuovoActivity, 16), Stile.dp(this@CanaleNuovoActivity, 16),
                    Stile.dp(this@CanaleNuovoActivity, 16), Stile.dp(this@CanaleNuovoActivity, 8))
                addView(Stile.nota(this@CanaleNuovoActivity,
                    "Cerca un argomento su Google News, oppure scegli una fonte e le sue sezioni. " +
                        "Scrivendo, l'elenco delle fonti qui sotto si restringe."),
                    Stile.margineSotto(this@CanaleNuovoActivity, 10))
                addView(campo, Stile.margineSotto(this@CanaleNuovoActivity, 8))
                val bottoni = LinearLayout(this@CanaleNuovoActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(Stile.bottoneOro(this@CanaleNuovoActivity, "Cerca su Google News") {
                        // The two buttons run the same search, with language "it" or "en".
                        cercaNotizie("it")
                    }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                        .apply { rightMargin = Stile.dp(this@CanaleNuovoActivity, 8) })
                    addView(Stile.bottoneContorno(this@CanaleNuovoActivity, "In inglese") {
                        cercaNotizie("en")
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                }
                addView(bottoni, Stile.margineSotto(this@CanaleNuovoActivity, 8))
                if (avviso.isNotBlank()) addView(Stile.nota(this@CanaleNuovoActivity, avviso),
                    Stile.margineSotto(this@CanaleNuovoActivity, 8))
            })
            // When a search has come back, its words and headline titles are listed, followed by
            // an entry that turns the search into a channel.
            if (ricerca != null) {
                addView(spazio(Stile.etichetta(this@CanaleNuovoActivity,
                    "Google News: «${ricerca.parole}")))
                for (riga in ricerca.titoli) {
                    addView(spazio(Stile.nota(this@CanaleNuovoActivity, "$riga")))
                }
                addView(voce(simbolo(R.drawable.ic_canale),
                    "Crea il canale «${ricerca.parole}",
                    "Ogni notizia nuova su questo argomento ti arriva qui") {
                    // The channel is a "feed" choice on the search's site with no categories. Its
                    // single category has an empty id, the search words as name, a count of 0 and
                    // the search's feed.
                    val scelte = Canali.Scelte(ricerca.sito, "feed", emptyList())
                    chiediNome(ricerca.parole) { nome, ctx ->
                        Canali.crea(ctx, scelte,
                            Canali.Categoria("", ricerca.parole, 0, ricerca.feed), nome)
                    }
                })
            }
            addView(spazio(Stile.etichetta(this@CanaleNuovoActivity, "Le fonti")))
            val lista = LinearLayout(this@CanaleNuovoActivity)
                .apply { orientation = LinearLayout.VERTICAL }
            addView(lista)
            // The local redraw captures this page's list, field and search, so each text change
            // filters without new network calls.
            fun redisegna(filtro: String) = notizieMostra(lista, campo, ricerca, filtro)
            campo.addTextChangedListener(object : TextWatcher {
                // A null Editable is treated as empty text, which shows the whole catalogue.
                override fun afterTextChanged(s: Editable?) = redisegna(s?.toString() ?: "")
                override fun beforeTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
                override fun onTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
            })
            // Le fonti: scaricate una volta e poi filtrate sul posto.
            if (catalogo.isEmpty()) {
                lista.addView(spazio(Stile.nota(this@CanaleNuovoActivity, "Carico le fonti…")))
                Thread {
                    val (elenco, _, errore) = try {
                        // Called with no arguments. Only the list and the error are used; the
                        // search part is ignored.
                        Canali.fonti()
                    } catch (_: Throwable) {
                        Triple(emptyList<Canali.Fonte>(), null, "Non riesco a raggiungere il deposito.")
                    }
                    runOnUiThread {
                        if (isFinishing) return@runOnUiThread
                        catalogo = elenco
                        // An empty download replaces the loading note with the error. Otherwise
                        // the list is filtered by what the field holds now, which may have changed
                        // during the download.
                        if (elenco.isEmpty()) {
                            lista.removeAllViews()
                            lista.addView(spazio(Stile.nota(this@CanaleNuovoActivity, errore)))
                        } else redisegna(campo.text.toString())
                    }
                }.start()
            } else redisegna(if (ricerca == null) scritto else "")
        }
    }

    /**
     * Ridisegna le fonti mentre si scrive: quelle che contengono ciò che si
     * cerca nel nome o in una sezione. Niente rete a ogni lettera: l'elenco
     * è già in casa.
     */
    private fun notizieMostra(
        lista: LinearLayout,
        campo: EditText,
        ricerca: Canali.Ricerca?,
        scrritto: String,
    ) {
        // The list is rebuilt from scratch on every call, so stale rows never remain.
        lista.removeAllViews()
        val parole = scrritto.trim().lowercase()
        // A source passes if the text is empty, or if its name or any section name contains it,
        // ignoring case. For example, "sport" keeps a source named otherwise that has a section
        // called "Sport".
        val mostrate = catalogo.filter { f ->
            parole.isEmpty() || f.nome.lowercase().contains(parole) ||
                f.sezioni.any { s -> s.nome.lowercase().contains(parole) }
        }
        // The "nothing found" hint appears only when a catalogue exists. While loading or after a
        // failed load, the list stays as it is.
        if (mostrate.isEmpty() && catalogo.isNotEmpty()) {
            lista.addView(spazio(Stile.nota(this,
                "Nessuna fonte con questo nome: cercalo su Google News.")))
        }
        for (f in mostrate) {
            // Se ha cercato il nome di una sezione, mostro solo quelle.
            val sezioni = if (parole.isNotEmpty() && !f.nome.lowercase().contains(parole))
                f.sezioni.filter { it.nome.lowercase().contains(parole) }
            else f.sezioni
            lista.addView(voce(simbolo(R.drawable.ic_discover), f.nome,
                sezioni.joinToString(", ") { it.nome }) {
                // The text is read when the row is tapped, so Back restores exactly what was
                // typed.
                val scritto = campo.text.toString()
                // disegna resets indietro, so the handler that returns to the news page must be
                // set after this call.
                disegna(f.sito, Canali.Scelte(f.sito, "feed", sezioni), "", f.nome)
                // Indietro torna alle notizie con ciò che era scritto.
                indietro = { notizie(scritto = scritto, ricerca = ricerca) }
            })
        }
    }

    /**
     * @param fonte il nome della fonte scelta tra le notizie: dà il titolo
     *  all'elenco delle sue sezioni.
     */
    private fun disegna(
        sitoScritto: String,
        scelte: Canali.Scelte?,
        avviso: String,
        fonte: String = "",
    ) {
        // Every redraw starts without a Back handler. On the start page, Back therefore leaves the
        // activity unless a caller sets one afterwards.
        indietro = null
        // Lo spazio SoWay salvato, senza "https://".
        val sowaySito = Forziere(this).sowaySito ?: ""
        val attivo = sowaySito.removePrefix("https://").trimEnd('/')
        // Il sito salvato sul telefono.
        val miSito = SitoSegreto.indirizzoWeb(this).removePrefix("https://").trimEnd('/')
        pagina("").apply {
            addView(LinearLayout(this@CanaleNuovoActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(Stile.dp(this@CanaleNuovoActivity, 16), Stile.dp(this@CanaleNuovoActivity, 16),
                    Stile.dp(this@CanaleNuovoActivity, 16), Stile.dp(this@CanaleNuovoActivity, 8))
                addView(Stile.nota(this@CanaleNuovoActivity,
                    "Un canale porta a chi lo segue i nuovi articoli di una o piu' categorie di un sito: " +
                        "il titolo, due righe e il link, con la notifica. Prima scegli il sito."),
                    Stile.margineSotto(this@CanaleNuovoActivity, 12))
                // The quick buttons and the "another site" hint appear only before any categories
                // are loaded.
                if (scelte == null) {
                    if (attivo.isNotBlank()) {
                        addView(Stile.bottoneOro(this@CanaleNuovoActivity, "Il mio spazio SoWay: $attivo") {
                            cerca(attivo)
                        }, Stile.margineSotto(this@CanaleNuovoActivity, 10))
                    }
                    if (miSito.isNotBlank()) {
                        addView(Stile.bottoneOro(this@CanaleNuovoActivity, "Il mio sito sul telefono: $miSito") {
                            cerca(miSito)
                        }, Stile.margineSotto(this@CanaleNuovoActivity, 10))
                    }
                    addView(Stile.bottoneOro(this@CanaleNuovoActivity, "Notizie: Google News e i giornali") {
                        notizie()
                    }, Stile.margineSotto(this@CanaleNuovoActivity, 10))
                    addView(Stile.etichetta(this@CanaleNuovoActivity, "Oppure un altro sito")
                        .apply {
                            setPadding(0, Stile.dp(this@CanaleNuovoActivity, 8),
                                0, Stile.dp(this@CanaleNuovoActivity, 4))
                        })
                    addView(Stile.nota(this@CanaleNuovoActivity,
                        "Un sito SoWay, un sito WordPress qualsiasi (anche un giornale) " +
                            "o un sito con un feed RSS."),
                        Stile.margineSotto(this@CanaleNuovoActivity, 8))
                }
                // Il campo resta vuoto se l'indirizzo è quello dello spazio SoWay,
                // già offerto dal suo bottone.
                val partenza = Stile.campo(this@CanaleNuovoActivity, "Indirizzo del sito (es. miosito.it)",
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI).apply {
                    // The typed site is kept when categories are shown or when it differs from the
                    // saved SoWay address. It is blanked only when it equals that address.
                    setText(if (scelte != null ||
                        sitoScritto.removePrefix("https://").trimEnd('/') != attivo) sitoScritto else "")
                }
                addView(partenza, Stile.margineSotto(this@CanaleNuovoActivity, 10))
                val gia = scelte != null
                addView(Stile.bottoneContorno(this@CanaleNuovoActivity,
                    if (gia) "" else "Cerca le categorie") {
                    // The button always searches the field's current text, trimmed. An empty field
                    // only shows a toast.
                    val sito = partenza.text.toString().trim()
                    if (sito.isEmpty()) {
                        Lingua.toast(this@CanaleNuovoActivity, "Scrivi l'indirizzo del sito.",
                            Toast.LENGTH_SHORT).show()
                    } else cerca(sito)
                }, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                // The note goes below the button, with 12 dp of space above it.
                if (avviso.isNotBlank()) addView(Stile.nota(this@CanaleNuovoActivity, avviso)
                    .apply { setPadding(0, Stile.dp(this@CanaleNuovoActivity, 12), 0, 0) })
            })
            // Without choices, the page ends after the top block.
            val cosa = scelte ?: return@apply
            val dove = cosa.sito.removePrefix("https://").removePrefix("http://").trimEnd('/')
            // A SoWay or WordPress type sets the title first. A source name passed from the news
            // page is used only for other types, and plain feeds get the generic title.
            val titolo = when {
                cosa.tipo == "soway" -> "I blog di $dove"
                cosa.tipo == "wp" -> "Le categorie di $dove · WordPress"
                fonte.isNotBlank() -> "Le sezioni di $fonte"
                else -> "I feed di $dove"
            }
            addView(Stile.etichetta(this@CanaleNuovoActivity, titolo).apply {
                setPadding(Stile.dp(this@CanaleNuovoActivity, 16), Stile.dp(this@CanaleNuovoActivity, 12),
                    Stile.dp(this@CanaleNuovoActivity, 16), Stile.dp(this@CanaleNuovoActivity, 2))
            })
            // Le categorie che si possono unire: con un id su WordPress, con un feed altrove.
            val lsa: List<Canali.Categoria> = if (cosa.tipo == "wp")
                cosa.categorie.filter { it.id.isNotBlank() }
            else cosa.categorie.filter { it.feed.isNotBlank() }

            // Tutte insieme: un canale solo.
            if (lsa.size > 1) addView(voce(simbolo(R.drawable.ic_canale),
                "Tutte le categorie", "Un canale con tutti gli articoli del sito") {
                chiediNome(dove) { nome, ctx ->
                    if (cosa.tipo == "wp")
                        // WordPress gets an empty list plus true, while other types get every
                        // groupable category explicitly.
                        Canali.creaInsieme(ctx, cosa, emptyList(), nome, true)
                    else Canali.creaInsieme(ctx, cosa, lsa, nome)
                }
            })

            // Più categorie scelte: un canale solo con gli articoli di tutte.
            if (lsa.size > 1) addView(voce(simbolo(R.drawable.ic_canale),
                "Più categorie insieme", "Scegli quali: un canale solo con gli articoli di tutte") {
                // Checked flags are kept in the same order as lsa, so index i in the dialog maps
                // to lsa[i].
                val furori = BooleanArray(lsa.size)
                Dialogo(this@CanaleNuovoActivity)
                    .setTitle("Quali categorie?")
                    .setMultiChoiceItems(lsa.map { it.nome }.toTypedArray(), furori) { _, i, v -> furori[i] = v }
                    .setNegativeButton("Annulla", null)
                    .setPositiveButton("Avanti") { _, _ ->
                        val scelte = lsa.filterIndexed { i, _ -> furori[i] }
                        // Confirming with nothing checked creates nothing.
                        if (scelte.isEmpty()) return@setPositiveButton
                        // The proposed name joins the chosen names. A single checked category uses
                        // crea instead of creaInsieme.
                        chiediNome(scelte.joinToString(", ") { it.nome }) { nome, ctx ->
                            if (scelte.size == 1) Canali.crea(ctx, cosa, scelte[0], nome)
                            else Canali.creaInsieme(ctx, cosa, scelte, nome)
                        }
                    }
                    .show()
            })

            // The separator label appears only when the group entries above it are shown.
            if (lsa.size > 1) {
                addView(Stile.etichetta(this@CanaleNuovoActivity, "Oppure una sola").apply {
                    setPadding(Stile.dp(this@CanaleNuovoActivity, 16), Stile.dp(this@CanaleNuovoActivity, 12),
                        Stile.dp(this@CanaleNuovoActivity, 16), Stile.dp(this@CanaleNuovoActivity, 2))
                })
            }

            // Every category is listed here, including ones without an id or feed that were left
            // out of the groups.
            for (f in cosa.categorie) {
                addView(voce(simbolo(R.drawable.ic_canale), f.nome,
                    if (f.quanti > 0) "${f.quanti} articoli" else f.feed) {
                    // The same naming flow as chiediNome is written out inline: the name is cut to
                    // 60 characters, a blank name is ignored, and a successful crea opens the
                    // channel and finishes.
                    val casella = EditText(this@CanaleNuovoActivity).apply {
                        setText(f.nome.take(60))
                        setSelection(text.length)
                        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    }
                    Dialogo(this@CanaleNuovoActivity)
                        .setTitle("Il nome del canale")
                        .setView(casella)
                        .setMessage("È quello che vede chi lo segue.")
                        .setNegativeButton("Annulla", null)
                        .setPositiveButton("Crea il canale") { _, _ ->
                            val nome = casella.text.toString().trim()
                            if (nome.isEmpty()) return@setPositiveButton
                            val ctx = applicationContext
                            Thread {
                                val (canale, errore) = try {
                                    // The channel is created from the tapped category alone. Any
                                    // failure becomes a null channel with a fixed message, which
                                    // is shown as a toast.
                                    Canali.crea(ctx, cosa, f, nome)
                                } catch (_: Throwable) {
                                    Pair(null, "Non riesco a raggiungere il deposito.")
                                }
                                runOnUiThread {
                                    if (canale == null) Lingua.toast(
                                        this@CanaleNuovoActivity, errore, Toast.LENGTH_LONG).show()
                                    else {
                                        startActivity(Intent(this@CanaleNuovoActivity, CanaleActivity::class.java)
                                            .putExtra(CanaleActivity.ID, canale.id))
                                        finish()
                                    }
                                }
                            }.start()
                        }
                        .show()
                })
            }
        }
    }
}
