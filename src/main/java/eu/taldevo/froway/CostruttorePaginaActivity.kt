/*
 * Lets the user build a group's page from a list of blocks and publish it to the site on the
 * phone. The blocks live in `pezzi`, which is loaded once from the group's saved sheet. Every add,
 * change, move or removal edits `pezzi` and then calls `disegna`, which rebuilds the whole list.
 * `pubblica` turns the blocks into HTML, then creates or modifies the site article on a worker
 * thread. On success it saves the blocks with the title and article id, and points the group's
 * page at the new address.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.Toast
import org.json.JSONObject

/**
 * Il costruttore della pagina del gruppo (extra "gruppo"): la si compone a
 * blocchi, si pubblica come pagina del sito sul telefono e il suo indirizzo
 * diventa la pagina del gruppo. I blocchi restano in files/gruppi_pagine,
 * per rifarla.
 */
class CostruttorePaginaActivity : Activity() {

    /**
     * The only store of the blocks: the index a row captures in `disegna` is its position here at
     * the time of drawing.
     */
    private var pezzi = mutableListOf<PaginaStanza.Pezzo>()
    /**
     * Id of the site article built from these blocks; 0 means none yet, so `pubblica` creates one
     * instead of modifying it.
     */
    private var articolo = 0L
    /**
     * Set while a publish thread runs so a second tap does nothing; cleared on the UI thread when
     * the thread ends.
     */
    private var pubblicando = false
    private lateinit var titolo: EditText
    private lateinit var elenco: LinearLayout

    override fun onCreate(salvato: Bundle?) {
        super.onCreate(salvato)
        // A missing extra becomes an empty id; if no group matches, the activity closes before
        // building any view.
        val g = Gruppi.gruppo(this, intent.getStringExtra("gruppo") ?: "") ?: run { finish(); return }
        // A missing or unreadable sheet falls back to an empty object: no blocks, `articolo` 0,
        // and the title defaults to the group name.
        val foglio = runCatching { JSONObject(Gruppi.foglioMio(this, g.id)) }.getOrNull() ?: JSONObject()
        pezzi = PaginaStanza.leggi(foglio.toString())
        articolo = foglio.optLong("articolo")
        val colonna = pagina("La pagina del gruppo")
        val dentro = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Stile.dp(this@CostruttorePaginaActivity, 16), Stile.dp(this@CostruttorePaginaActivity, 12),
                Stile.dp(this@CostruttorePaginaActivity, 16), Stile.dp(this@CostruttorePaginaActivity, 24))
        }
        dentro.addView(Stile.nota(this, "Componi la pagina a blocchi: va sul tuo sito e i membri la trovano nelle info del gruppo."),
            Stile.margineSotto(this, 10))
        titolo = Stile.campo(this, "Il titolo della pagina", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        titolo.setText(foglio.optString("titolo").ifBlank { g.nome })
        dentro.addView(titolo, Stile.margineSotto(this, 10))
        elenco = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        dentro.addView(elenco, Stile.margineSotto(this, 10))
        val aggiungi = LinearLayout(this)
        // Each pair is the block type key and the label of its add button.
        listOf("titolo" to "+ Titolo", "testo" to "+ Testo", "link" to "+ Pulsante", "foto" to "+ Foto", "riga" to "+ Linea")
            .forEach { (tipo, nome) ->
                aggiungi.addView(Stile.pastiglia(this, nome, false) {
                    when {
                        // The limit is checked first, so not even the photo picker opens once the
                        // page holds `MAX_PEZZI` blocks.
                        pezzi.size >= PaginaStanza.MAX_PEZZI ->
                            Lingua.toast(this, "La pagina è piena: ${PaginaStanza.MAX_PEZZI} blocchi.", Toast.LENGTH_SHORT).show()
                        // The photo block is added later, in `onActivityResult`, when the picker
                        // returns with request code `FOTO`.
                        tipo == "foto" -> startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), FOTO)
                        // A line block carries no text, so it is added directly without a dialog.
                        tipo == "riga" -> { pezzi.add(PaginaStanza.Pezzo("riga")); disegna() }
                        else -> scrivi(tipo, null)
                    }
                })
            }
        dentro.addView(HorizontalScrollView(this).apply { addView(aggiungi) }, Stile.margineSotto(this, 16))
        dentro.addView(Stile.bottoneOro(this, "Pubblica") { pubblica(g.id) })
        colonna.addView(dentro)
        disegna()
    }

    private fun disegna() {
        elenco.removeAllViews()
        if (pezzi.isEmpty()) elenco.addView(Stile.nota(this, "Ancora nessun blocco: aggiungine uno qui sotto."))
        pezzi.forEachIndexed { i, p -> elenco.addView(voce(null, p.nome(), p.riassunto()) { azioni(i) }) }
    }

    private fun azioni(i: Int) {
        val p = pezzi[i]
        val scelte = mutableListOf<Pair<String, () -> Unit>>()
        // Only blocks with text can be edited; photo and line blocks can only be moved or removed.
        if (p.tipo in setOf("titolo", "testo", "link")) scelte.add("Cambia" to { scrivi(p.tipo, i) })
        // Remove then insert swaps with the neighbour above, e.g. [A,B,C] with i=2: removing C
        // gives [A,B], and inserting at 1 gives [A,C,B].
        if (i > 0) scelte.add("Su" to { pezzi.add(i - 1, pezzi.removeAt(i)); disegna() })
        // After the removal, index i+1 is one past the old neighbour, e.g. [A,B,C] with i=0:
        // removing A gives [B,C], and inserting at 1 gives [B,A,C].
        if (i < pezzi.size - 1) scelte.add("Giù" to { pezzi.add(i + 1, pezzi.removeAt(i)); disegna() })
        scelte.add("Togli" to { pezzi.removeAt(i); disegna() })
        Dialogo(this).setTitle(p.nome())
            .setItems(scelte.map { it.first }.toTypedArray()) { _, k -> scelte[k].second() }
            .show()
    }

    /** Scrive un blocco nuovo, o cambia quello in posizione [dove]. */
    private fun scrivi(tipo: String, dove: Int?) {
        // Null for a new block, so both fields start empty.
        val prima = dove?.let { pezzi[it] }
        val testo = EditText(this).apply {
            hint = if (tipo == "link") "La scritta del pulsante" else "Il testo"
            if (tipo == "testo") { minLines = 3; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES }
            setText(prima?.testo.orEmpty())
        }
        val link = EditText(this).apply {
            hint = "L'indirizzo (https://…)"; inputType = InputType.TYPE_TEXT_VARIATION_URI; setText(prima?.link.orEmpty())
        }
        val campi = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Stile.dp(this@CostruttorePaginaActivity, 20), Stile.dp(this@CostruttorePaginaActivity, 8),
                Stile.dp(this@CostruttorePaginaActivity, 20), 0)
            addView(testo); if (tipo == "link") addView(link)
        }
        Dialogo(this).setTitle(PaginaStanza.Pezzo(tipo).nome()).setView(campi)
            .setNegativeButton("Annulla", null)
            .setPositiveButton("Fatto") { _, _ ->
                val t = testo.text.toString().trim()
                val u = PaginaStanza.indirizzo(link.text.toString())
                // A dialog with neither text nor address leaves the page unchanged.
                if (t.isEmpty() && u.isEmpty()) return@setPositiveButton
                // The address is kept only for button blocks.
                val nuovo = PaginaStanza.Pezzo(tipo, testo = t, link = if (tipo == "link") u else "")
                // Editing replaces the block in place, so it keeps its position.
                if (dove == null) pezzi.add(nuovo) else pezzi[dove] = nuovo
                disegna()
            }.show()
    }

    @Deprecated("Activity semplice")
    override fun onActivityResult(codice: Int, esito: Int, dati: Intent?) {
        super.onActivityResult(codice, esito, dati)
        val uri = dati?.data
        // Other request codes, cancelled picks and results without a URI are ignored.
        if (codice != FOTO || esito != RESULT_OK || uri == null) return
        // The photo is read off the main thread; `pezzi` is touched only back on the UI thread.
        Thread {
            val foto = PaginaStanza.foto(this, uri)
            runOnUiThread {
                if (foto == null) Lingua.toast(this, "Non riesco a leggere la foto.", Toast.LENGTH_LONG).show()
                else { pezzi.add(PaginaStanza.Pezzo("foto", foto = foto)); disegna() }
            }
        }.start()
    }

    /** La pagina va sul sito del telefono; andata, diventa la pagina del gruppo. */
    private fun pubblica(idGruppo: String) {
        if (pezzi.isEmpty()) { Lingua.toast(this, "La pagina è vuota.", Toast.LENGTH_SHORT).show(); return }
        val nome = titolo.text.toString().trim().ifBlank { "Il gruppo" }
        // Only the content inside `<main>` is sent as the article text; if either tag is missing,
        // Kotlin's substring calls keep the rest of the string.
        val corpo = PaginaStanza.html(pezzi).substringAfter("<main>").substringBeforeLast("</main>")
        // The blocks are serialised before the thread starts, so the saved sheet matches what was
        // published.
        val blocchi = PaginaStanza.scrivi(pezzi)
        val app = applicationContext
        if (pubblicando) return
        pubblicando = true
        Lingua.toast(this, "Pubblico la pagina…", Toast.LENGTH_SHORT).show()
        Thread {
            val esito = runCatching {
                val a = JSONObject().put("titolo", nome).put("testo", corpo).put("tipo", "pagina").put("stato", "published")
                // With a known article id the existing article is modified; otherwise a new one is
                // created.
                val r = if (articolo > 0) SitoStrumenti.esegui(app, "modifica", a.put("id", articolo), true)
                    else SitoStrumenti.esegui(app, "crea", a, true)
                // A reply starting with "errore" becomes an exception caught by `runCatching`, and
                // its text ends up in the failure toast.
                if (r.startsWith("errore")) error(r.removePrefix("errore:").trim())
                val id = JSONObject(r).optLong("id")
                // A second call reads the slug to build the public address, e.g. base "B/" and
                // slug "s" give "B/s/".
                val slug = JSONObject(SitoStrumenti.esegui(app, "leggi", JSONObject().put("id", id), true)).optString("slug")
                id to SitoSegreto.indirizzoWeb(app).trimEnd('/') + "/" + slug + "/"
            }
            // Runs only on success: the article id is saved with the blocks so the next publish
            // modifies the same article.
            esito.getOrNull()?.let { (id, url) ->
                Gruppi.salvaFoglio(app, idGruppo, JSONObject(blocchi).put("titolo", nome).put("articolo", id).toString())
                // The group is changed only when the address differs from its current page.
                Gruppi.gruppo(app, idGruppo)?.takeIf { it.pagina != url }?.let {
                    Gruppi.cambia(app, it, it.copy(pagina = url), "Hai messo una pagina al gruppo")
                }
            }
            runOnUiThread {
                pubblicando = false
                // The application context is used because the activity may already be closing.
                Lingua.toast(app, esito.exceptionOrNull()?.let { "Non pubblicata: ${it.message}" }
                    ?: "La pagina è sul tuo sito.", Toast.LENGTH_LONG).show()
                if (esito.isSuccess) finish()
            }
        }.start()
    }

    /**
     * Request code for the photo picker, matched in `onActivityResult`.
     */
    companion object { private const val FOTO = 74 }
}
