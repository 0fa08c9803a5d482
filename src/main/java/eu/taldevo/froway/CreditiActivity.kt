/*
 * Builds the information and credits screen in code. Under the page from pagina(), a vertical
 * column holds the app name, a version note whose taps go to Sviluppatore.tocco, and linked
 * entries grouped by section. It ends with a fixed license note and an encryption status. That
 * status combines whether Cifrario is ready, the Curve self-test result and the local v2 key
 * fingerprint.
 */
package eu.taldevo.froway

import android.app.Activity
import android.os.Bundle
import android.widget.LinearLayout

/**
 * Pagina di informazioni e crediti: chi ha fatto l'app, i pezzi liberi usati con le loro
 * licenze e lo stato della cifratura.
 */
class CreditiActivity : Activity() {
    override fun onCreate(salvato: Bundle?) {
        super.onCreate(salvato)
        val radice = pagina("Informazioni e crediti")
        val corpo = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Stile.dp(this@CreditiActivity, 16), Stile.dp(this@CreditiActivity, 8),
                Stile.dp(this@CreditiActivity, 16), Stile.dp(this@CreditiActivity, 32))
            addView(Stile.titolo(this@CreditiActivity, "FroWay"))
            addView(Stile.nota(this@CreditiActivity, "Versione 0.9.425491").apply {
                setOnClickListener { Sviluppatore.tocco(this@CreditiActivity) }
            })

            // Local helper: every section heading gets 18 dp of padding above and 6 dp below,
            // separating it from the entries before it.
            fun sezione(testo: String) = addView(
                Stile.etichetta(this@CreditiActivity, testo).apply {
                    setPadding(0, Stile.dp(this@CreditiActivity, 18), 0,
                        Stile.dp(this@CreditiActivity, 6)) })

            sezione("Fatto da")
            voceLink(this, "Studio Esempio",
                "Borgo Esempio (XX) · chi progetta e scrive FroWay",
                "https://studio-esempio.example/")
            voceLink(this, "SoWay",
                "La piattaforma dietro gli spazi, i canali, i servizi e le AI",
                "https://soway.studio-esempio.example/")

            sezione("Con")
            voceLink(this, "Presstatic",
                "Il CMS dei siti nel telefono e delle stanze segrete, di Lucia Ferri: " +
                    "usato con la sua autorizzazione",
                "https://github.com/Presstatic/Presstatic")

            sezione("Pezzi liberi dentro l'app")
            addView(Stile.nota(this@CreditiActivity,
                "WebRTC (BSD) per le chiamate · Tor e tor-android del Guardian Project " +
                    "(BSD) per le stanze segrete · libsignal (AGPL-3.0) per la cifratura " +
                    "· ZXing (Apache 2.0) per i QR · OkHttp (Apache 2.0) · AndroidX e " +
                    "Media3 (Apache 2.0) · vodozemac di Matrix.org (Apache 2.0), " +
                    "x25519-dalek e ed25519-dalek (BSD-3), ml-kem di RustCrypto " +
                    "(Apache 2.0/MIT) per la cifratura nuova · Karakeep (AGPL-3.0, nel " +
                    "nostro cloud) per i preferiti · Euro Office / ONLYOFFICE Docs " +
                    "(AGPL-3.0, sul server dell'utente) per i documenti."))

            sezione("Cifratura")
            // The first read in a process runs Curve.collauda synchronously inside onCreate; later
            // reads return the cached text.
            val perche = Curve.perche
            // Three parts are joined. First comes the cipher version or a missing-cipher note.
            // Next is a passed or failed line, chosen by whether perche is empty. Last is the
            // Ed25519 fingerprint line, added only when mieImpronta returns a non-empty string.
            // For example, with the library absent perche is "libreria cifrario assente", so the
            // second line reports that everything stays on libsignal.
            addView(Stile.nota(this@CreditiActivity,
                (if (Cifrario.pronto()) Cifrario.versione() else "cifrario non presente") +
                "\n" + (if (perche.isEmpty())
                    "Collaudo contro libsignal: superato. Le stanze segrete " +
                    "usano il cifrario nuovo; i messaggi ancora libsignal."
                else
                    "Collaudo non superato ($perche): tutto resta su libsignal.") +
                (ChiaviV2.mieImpronta(this@CreditiActivity).takeIf { it.isNotEmpty() }?.let {
                    "\nChiave v2 (Ed25519): $it" } ?: "")))
        }
        radice.addView(corpo)
    }

    private fun voceLink(
        riga: LinearLayout,
        nome: String, dettaglio: String, url: String
    ) {
        // Every entry uses the star icon; tapping it calls MyWay.apriSito with url and nome.
        riga.addView(this@CreditiActivity.voce(this@CreditiActivity.simbolo(R.drawable.ic_stella),
            nome, dettaglio) { MyWay.apriSito(this@CreditiActivity, url, nome) })
    }
}
