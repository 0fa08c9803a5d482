package eu.taldevo.froway

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat

/**
 * Una stanza segreta aperta: le righe, lo scrivere e gli allegati, la parola
 * d'accesso se serve, i comandi (/aiuto), gli inviti e la pagina della stanza.
 * La sessione vive in Stanze: uscendo da qui resta dentro finché non si esce.
 */
class StanzaActivity : Activity() {

    private lateinit var sessione: Stanze.Sessione
    private lateinit var stato: TextView
    private lateinit var info: TextView
    private lateinit var righe: LinearLayout
    private lateinit var scorri: ScrollView
    private lateinit var campo: EditText
    private var mostrate = 0
    private var parolaChiesta = false

    override fun onCreate(salvato: Bundle?) {
        super.onCreate(salvato)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        val s = intent.getStringExtra(STANZA)?.let { Stanze.stanza(this, it) }
        if (s == null || !Stanze.controlla(this)) { finish(); return }
        sessione = Stanze.entra(this, s)
        costruisci()
        sessione.cambiato = { runOnUiThread { aggiorna() } }
        aggiorna()
    }

    override fun onResume() {
        super.onResume()
        if (::sessione.isInitialized) sessione.inVista = true
    }

    override fun onPause() {
        if (::sessione.isInitialized) sessione.inVista = false
        super.onPause()
    }

    override fun onDestroy() {
        if (::sessione.isInitialized) sessione.cambiato = null
        super.onDestroy()
    }

    private fun colore(id: Int) = ContextCompat.getColor(this, id)

    private fun costruisci() {
        val c = this
        val radice = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(colore(R.color.froway_sfondo))
            fitsSystemWindows = true
        }
        val barra = Aspetto.barra(c, sessione.stanza.nome) { finish() }
        barra.addView(Aspetto.icona(c, R.drawable.ic_menu, R.color.froway_testo) { menu() },
            LinearLayout.LayoutParams(Stile.dp(c, 44), Stile.dp(c, 44)))
        radice.addView(barra)
        stato = Stile.nota(c, "").apply { setPadding(Stile.dp(c, 16), 0, Stile.dp(c, 16), Stile.dp(c, 4)) }
        radice.addView(stato)
        info = Stile.nota(c, "").apply {
            setPadding(Stile.dp(c, 16), Stile.dp(c, 4), Stile.dp(c, 16), Stile.dp(c, 8))
            Lingua.no(this)
        }
        radice.addView(info)
        righe = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Stile.dp(c, 10), Stile.dp(c, 6), Stile.dp(c, 10), Stile.dp(c, 6))
        }
        scorri = ScrollView(c).apply { addView(righe) }
        radice.addView(scorri, LinearLayout.LayoutParams(-1, 0, 1f))

        val sotto = LinearLayout(c).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(Stile.dp(c, 4), Stile.dp(c, 4), Stile.dp(c, 4), Stile.dp(c, 8))
        }
        sotto.addView(Aspetto.icona(c, R.drawable.ic_file, R.color.froway_testo_tenue) {
            @Suppress("DEPRECATION")
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE), FILE)
        }, LinearLayout.LayoutParams(Stile.dp(c, 44), Stile.dp(c, 44)))
        campo = Stile.campo(c, "Scrivi, o /aiuto", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        sotto.addView(campo, LinearLayout.LayoutParams(0, -2, 1f))
        sotto.addView(Aspetto.icona(c, R.drawable.ic_invia, R.color.froway_oro) { manda() },
            LinearLayout.LayoutParams(Stile.dp(c, 44), Stile.dp(c, 44)))
        radice.addView(sotto)
        setContentView(radice)
    }

    private fun aggiorna() {
        if (isFinishing) return
        stato.text = if (sessione.finita) sessione.fine.ifBlank { sessione.stato } else sessione.stato
        info.text = sessione.info
        info.visibility = if (sessione.info.isBlank()) View.GONE else View.VISIBLE
        if (sessione.serveLaParola && !parolaChiesta) { parolaChiesta = true; chiediParola() }
        val tutte = synchronized(sessione.righe) { sessione.righe.toList() }
        // Le righe si svuotano quando la sessione finisce: allora si ridisegna da capo.
        if (tutte.size < mostrate) { righe.removeAllViews(); mostrate = 0 }
        if (tutte.size == mostrate) return
        tutte.drop(mostrate).forEach { righe.addView(riga(it)) }
        mostrate = tutte.size
        scorri.post { scorri.fullScroll(View.FOCUS_DOWN) }
    }

    private fun riga(r: Stanze.Riga): View {
        val c = this
        val f = r.file
        val testo = TextView(c).apply {
            text = "${r.chi} · ${Aspetto.quando(r.quando)}\n" + (if (f == null) r.testo
                else "📎 ${f.nome} (${Media.peso(f.peso)})" + (if (r.testo.isNotBlank()) "\n${r.testo}" else ""))
            textSize = 15f
            setTextColor(colore(if (r.mia) R.color.froway_su_oro else R.color.froway_testo))
            setTextIsSelectable(f == null)
            background = GradientDrawable().apply {
                cornerRadius = Stile.dp(c, 14).toFloat()
                setColor(colore(if (r.mia) R.color.froway_oro else R.color.froway_card))
            }
            setPadding(Stile.dp(c, 12), Stile.dp(c, 8), Stile.dp(c, 12), Stile.dp(c, 8))
            if (f != null) setOnClickListener { apriFile(f) }
            Lingua.no(this)
        }
        return LinearLayout(c).apply {
            gravity = if (r.mia) Gravity.END else Gravity.START
            setPadding(0, Stile.dp(c, 3), 0, Stile.dp(c, 3))
            addView(testo, LinearLayout.LayoutParams(-2, -2))
        }
    }

    // ── scrivere ──

    private fun inFondo(lavoro: () -> String?) {
        Thread {
            val esito = runCatching(lavoro).getOrElse { it.message ?: "Non riuscito." }
            if (esito != null) runOnUiThread { Lingua.toast(this, esito, Toast.LENGTH_LONG).show() }
        }.start()
    }

    private fun manda() {
        val t = campo.text.toString().trim()
        if (t.isEmpty()) return
        campo.setText("")
        if (!t.startsWith("/")) { inFondo { sessione.scrivi(t) }; return }
        Thread {
            val (risposta, link) = sessione.comando(t)
            runOnUiThread { risposta?.let { mostra(it, link) } }
        }.start()
    }

    /** Un testo da leggere, col link da copiare se c'è. */
    private fun mostra(testo: String, link: String?) {
        val d = Dialogo(this).setMessage(testo).setPositiveButton("OK", null)
        if (link != null) d.setNeutralButton("Copia il link") { _, _ ->
            getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("invito", link))
        }
        d.show()
    }

    private fun chiediParola() {
        val e = EditText(this).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        Dialogo(this).setTitle("Parola d'accesso").setView(e)
            .setNegativeButton("Annulla", null)
            .setPositiveButton("Entra") { _, _ ->
                parolaChiesta = false
                sessione.conParola(e.text.toString())
            }.show()
    }

    @Deprecated("Activity semplice: niente libreria dei risultati")
    override fun onActivityResult(codice: Int, esito: Int, dati: Intent?) {
        super.onActivityResult(codice, esito, dati)
        val uri = dati?.data
        if (esito != RESULT_OK || uri == null) return
        if (codice == FOTO) {
            val app = applicationContext
            Thread {
                val foto = PaginaStanza.foto(app, uri)
                runOnUiThread {
                    if (foto == null) Lingua.toast(this, "Questa foto non si riesce a mettere.", Toast.LENGTH_LONG).show()
                    else PaginaStanza.bozza = PaginaStanza.bozza.orEmpty() + PaginaStanza.Pezzo("foto", foto = foto)
                    bozza()
                }
            }.start()
            return
        }
        if (codice != FILE) return
        Dialogo(this).setTitle("Quanto resta il file?")
            .setItems(Stanze.DURATE.map { Lingua.t(it.second) }.toTypedArray()) { _, i -> mandaFile(uri, Stanze.DURATE[i].first) }
            .show()
    }

    private fun mandaFile(uri: Uri, vita: Int) {
        val app = applicationContext
        inFondo {
            val b = Media.byte(app, uri, Stanze.FILE_MAX.toInt())
                ?: return@inFondo "Troppo grande: nelle stanze segrete fino a 8 MB."
            sessione.mandaFile(b, Media.nome(app, uri), Media.mime(app, uri), vita)
        }
    }

    private fun apriFile(f: Stanze.FileInStanza) {
        inFondo {
            val file = sessione.scarica(f) ?: return@inFondo "Il file non c'è più: è scaduto o la stanza è chiusa."
            runOnUiThread {
                runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Media.perUnAltraApp(this, file), f.mime)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                }.onFailure { Lingua.toast(this, "Nessuna app apre questo file.", Toast.LENGTH_LONG).show() }
            }
            null
        }
    }

    // ── il menu ──

    private fun menu() {
        val s = sessione.stanza
        val scelte = mutableListOf<Pair<String, () -> Unit>>()
        scelte += "Pagina della stanza" to { pagina() }
        if (s.modero) {
            scelte += "Invito personale" to { invito(true) }
            scelte += "Invito condiviso" to { invito(false) }
        }
        if (s.mia) {
            scelte += "Info della stanza" to { cambiaInfo() }
            scelte += "Sito della stanza" to {
                startActivity(Intent(this, SitoSegretoActivity::class.java).putExtra("stanza", s.id))
            }
        }
        scelte += "Comandi" to { mostra(sessione.comando("/aiuto").first.orEmpty(), null) }
        if (s.mia) scelte += "Chiudi la stanza per tutti" to {
            Dialogo(this).setMessage("Chiudere la stanza? Chi è dentro ne esce e quel che c'è scritto sparisce.")
                .setNegativeButton("Annulla", null)
                .setPositiveButton("Chiudi") { _, _ -> inFondo { if (sessione.chiudiPerTutti()) null else "Non riuscito." } }
                .show()
        }
        scelte += "Esci dalla stanza" to { sessione.esci(); finish() }
        Dialogo(this).setTitle(s.nome)
            .setItems(scelte.map { Lingua.t(it.first) }.toTypedArray()) { _, i -> scelte[i].second() }
            .show()
    }

    private fun invito(singolo: Boolean) {
        Thread {
            val (errore, link) = sessione.nuovoBiglietto(singolo, "")
            runOnUiThread {
                mostra(errore ?: (if (singolo) "Invito personale: vale per il primo telefono che lo usa."
                    else "Invito condiviso: chi lo usa entra.") + "\n\n$link", link.ifEmpty { null })
            }
        }.start()
    }

    private fun cambiaInfo() {
        val e = EditText(this).apply { setText(sessione.info); Lingua.no(this) }
        Dialogo(this).setTitle("Info della stanza").setView(e)
            .setNegativeButton("Annulla", null)
            .setPositiveButton("Salva") { _, _ -> val t = e.text.toString(); inFondo { sessione.cambiaInfo(t) } }
            .show()
    }

    // ── la pagina della stanza: la si guarda, e chi l'ha creata la scrive ──

    private fun pagina() {
        Thread {
            val json = sessione.foglio()
            runOnUiThread {
                if (json == null) { Lingua.toast(this, "La pagina non si apre: la stanza non risponde.", Toast.LENGTH_LONG).show(); return@runOnUiThread }
                val pezzi = PaginaStanza.leggi(json)
                // Una pagina fatta col sito della stanza si mostra intera; i blocchi sono il ripiego.
                val sito = SitoSegreto.daFoglio(json)
                val d = Dialogo(this).setPositiveButton("OK", null)
                if (pezzi.isEmpty() && sito == null) d.setMessage("Questa stanza non ha ancora una pagina.")
                else d.setView(WebView(this).apply {
                    settings.javaScriptEnabled = false
                    settings.blockNetworkLoads = true
                    loadDataWithBaseURL(null, sito?.second ?: PaginaStanza.html(pezzi), "text/html", "utf-8", null)
                })
                if (sessione.stanza.mia) d.setNeutralButton("Cambia") { _, _ -> PaginaStanza.bozza = pezzi; bozza() }
                d.show()
            }
        }.start()
    }

    private fun bozza() {
        val pezzi = PaginaStanza.bozza?.toMutableList() ?: mutableListOf()
        val voci = pezzi.map { "${Lingua.t(it.nome())}: ${it.riassunto()}" } +
            listOf("＋ Titolo", "＋ Testo", "＋ Pulsante con link", "＋ Foto", "＋ Riga", "Pubblica").map { Lingua.t(it) }
        Dialogo(this).setTitle("La pagina della stanza")
            .setItems(voci.toTypedArray()) { _, i ->
                when {
                    // Toccare un pezzo lo toglie.
                    i < pezzi.size -> { pezzi.removeAt(i); PaginaStanza.bozza = pezzi; bozza() }
                    pezzi.size >= PaginaStanza.MAX_PEZZI && i < voci.size - 1 ->
                        Lingua.toast(this, "Al massimo ${PaginaStanza.MAX_PEZZI} pezzi.", Toast.LENGTH_LONG).show()
                    i == pezzi.size -> scrivi("titolo")
                    i == pezzi.size + 1 -> scrivi("testo")
                    i == pezzi.size + 2 -> scrivi("link")
                    i == pezzi.size + 3 -> @Suppress("DEPRECATION")
                        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), FOTO)
                    i == pezzi.size + 4 -> { PaginaStanza.bozza = pezzi + PaginaStanza.Pezzo("riga"); bozza() }
                    else -> {
                        val json = PaginaStanza.scrivi(pezzi)
                        inFondo { sessione.cambiaFoglio(json) ?: "Pagina pubblicata." }
                    }
                }
            }.setNegativeButton("Chiudi", null).show()
    }

    private fun scrivi(tipo: String) {
        val colonna = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val testo = EditText(this).apply { hint = if (tipo == "link") "Scritta del pulsante" else "Testo" }
        val link = EditText(this).apply { hint = "indirizzo.onion o https://…" }
        colonna.addView(testo)
        if (tipo == "link") colonna.addView(link)
        Dialogo(this).setView(colonna)
            .setNegativeButton("Annulla") { _, _ -> bozza() }
            .setPositiveButton("Aggiungi") { _, _ ->
                PaginaStanza.bozza = PaginaStanza.bozza.orEmpty() + PaginaStanza.Pezzo(tipo, testo.text.toString(),
                    if (tipo == "link") PaginaStanza.indirizzo(link.text.toString()) else "")
                bozza()
            }.show()
    }

    companion object {
        const val STANZA = "stanza"
        private const val FILE = 41
        private const val FOTO = 42
    }
}
