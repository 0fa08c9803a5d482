/*
 * Shows the three ways of entering Tor, marks the current one, and lets the user switch mode or
 * pair and remove a home node. Each choice goes to Ingresso, which saves it and applies it, and
 * then the screen is redrawn from Ingresso.scelto and Ingresso.nodo. Pairing arrives either as
 * text from InquadraActivity, through onActivityResult, or as a pasted code. Both paths go through
 * abbina.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.Toast

/**
 * Come si entra in Tor per le stanze segrete: dal proprio nodo (lo si abbina
 * inquadrando il suo QR), da un ingresso FroWay o direttamente.
 */
class IngressoActivity : Activity() {

    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        // The window content is kept out of screenshots and screen recordings.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun onResume() {
        super.onResume()
        // Redrawn on every resume, so the node connection state and a pairing made through the
        // scanner show up on return.
        disegna()
    }

    private fun disegna() {
        val c = this
        val corpo = pagina("Ingresso in Tor")
        val scelto = Ingresso.scelto(c)
        val nodo = Ingresso.nodo(c)
        corpo.addView(Stile.nota(c,
            "Chi ti dà la rete vede che entri in Tor, non cosa fai. Col tuo nodo (un vecchio " +
                "telefono a casa, in carica e sul Wi-Fi) vede solo una connessione cifrata verso " +
                "casa tua; l'ingresso FroWay si presenta come un sito qualunque."
        ).apply { setPadding(Stile.dp(c, 16), Stile.dp(c, 4), Stile.dp(c, 16), Stile.dp(c, 12)) })

        // Ingresso.scelto returns NODO only when a node is paired, so the check mark always falls
        // on a row that is drawn.
        fun spunta(m: Ingresso.Modo) = if (m == scelto) "✓ " else ""
        // The subtitle shows the live connection when Collegamento.su is true, otherwise the
        // pairing date from nodo.creato in the device's default date format.
        if (nodo != null) corpo.addView(voce(simbolo(R.drawable.ic_lucchetto),
            spunta(Ingresso.Modo.NODO) + "Dal tuo nodo",
            if (Collegamento.su) "Collegato al nodo" else "Abbinato il " +
                java.text.DateFormat.getDateInstance().format(java.util.Date(nodo.creato))
        ) { scegli(Ingresso.Modo.NODO) })
        corpo.addView(voce(simbolo(R.drawable.ic_chiave), spunta(Ingresso.Modo.NOSTRO) + "Dall'ingresso FroWay",
            "Se la rete blocca Tor; se l'ingresso non risponde entri direttamente"
        ) { scegli(Ingresso.Modo.NOSTRO) })
        corpo.addView(voce(simbolo(R.drawable.ic_invia), spunta(Ingresso.Modo.DIRETTO) + "Direttamente",
            "Il più semplice, dove Tor non è bloccato"
        ) { scegli(Ingresso.Modo.DIRETTO) })
        corpo.addView(Aspetto.filo(c, 0))

        corpo.addView(voce(simbolo(R.drawable.ic_camera), "Inquadra il QR del nodo",
            "Sul nodo: Nodo di ingresso › Abbina un telefono"
        ) { startActivityForResult(Intent(c, InquadraActivity::class.java), QR) })
        corpo.addView(voce(simbolo(R.drawable.ic_chiave), "Incolla il codice del nodo",
            "Quello di «Copia il codice» sul nodo") { incolla() })
        // Ingresso.togliNodo also removes the saved mode, so after removal the choice falls back
        // to direct.
        if (nodo != null) corpo.addView(voce(simbolo(R.drawable.ic_chiudi), "Togli il nodo",
            "Per rientrare dal nodo servirà un QR nuovo") {
            Dialogo(c).setTitle("Togliere il nodo?")
                .setNegativeButton("Annulla", null)
                .setPositiveButton("Togli") { _, _ -> Ingresso.togliNodo(c); disegna() }
                .show()
        })
        // Called last so that every row added above is translated.
        Lingua.traduciAlbero(corpo)
    }

    /**
     * Ingresso.scegli stores the mode and sets Ingresso.modo at once, while Tor is reconfigured on
     * a background thread; the redraw moves the check mark.
     */
    private fun scegli(m: Ingresso.Modo) {
        Ingresso.scegli(this, m)
        disegna()
    }

    private fun abbina(testo: String) {
        // Text that is not a node code gives null and only a toast.
        val ab = NodoRete.daCodice(testo)
        if (ab == null) {
            Lingua.toast(this, "Non è il QR di un nodo di ingresso.", Toast.LENGTH_LONG).show()
            return
        }
        // Stores the pairing, makes NODO the chosen mode, closes any existing node connection and
        // reapplies the entry.
        Ingresso.abbinaNodo(this, ab)
        Lingua.toast(this, "Nodo abbinato: da ora entri in Tor da lì.", Toast.LENGTH_LONG).show()
        disegna()
    }

    private fun incolla() {
        val campo = EditText(this).apply { hint = "froway-nodo:…" }
        Dialogo(this).setTitle("Codice del nodo").setView(campo)
            .setNegativeButton("Annulla", null)
            .setPositiveButton("Abbina") { _, _ -> abbina(campo.text.toString()) }
            .show()
    }

    @Deprecated("Activity semplice: niente libreria dei risultati")
    override fun onActivityResult(codice: Int, esito: Int, dati: Intent?) {
        super.onActivityResult(codice, esito, dati)
        // Only a successful scan that carries text reaches abbina.
        if (codice == QR && esito == RESULT_OK) dati?.getStringExtra(InquadraActivity.TESTO)?.let { abbina(it) }
    }

    companion object {
        private const val QR = 31
    }
}
