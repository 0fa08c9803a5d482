package eu.taldevo.froway

import kotlin.jvm.JvmStatic

/** Ponte alla libreria nativa tramite JNI. I nomi delle funzioni seguono le
 *  regole di JNI sul pacchetto e sul nome della classe: qui non si possono
 *  cambiare. La libreria nativa si carica una volta sola, al primo uso. */
object Cifrario {

    /**
     * Null means loading has not been tried yet. After the first attempt the result is kept, so a
     * failed load is never retried in this process.
     */
    @Volatile private var stato: Boolean? = null

    /** Vero se la libreria nativa è caricata e risponde; falso se il
     *  caricamento non riesce. */
    fun pronto(): Boolean {
        // Lock-free fast path. It relies on @Volatile so other threads see the cached result.
        stato?.let { return it }
        synchronized(this) {
            // Checked again under the lock, because another thread may have finished loading while
            // this one waited.
            stato?.let { return it }
            // runCatching also catches the link error from a missing library. A library that loads
            // but returns an empty version still counts as not ready.
            val ok = runCatching {
                System.loadLibrary("cifrario")
                versione().isNotEmpty()
            }.getOrDefault(false)
            stato = ok
            return ok
        }
    }

    // ── Le chiavi della busta ───────────────────────────────────────
    @JvmStatic external fun versione(): String
    @JvmStatic external fun kemCoppia(): ByteArray
    @JvmStatic external fun curvaCoppia(): ByteArray?
    @JvmStatic external fun curvaPubblica(segreto: ByteArray): ByteArray?
    @JvmStatic external fun curvaAccordo(segreto: ByteArray, pubblica: ByteArray): ByteArray?

    // ── Il conto: creazione, firme e identità ───────────────────────
    @JvmStatic external fun contoNuovo(chiave: ByteArray): String
    @JvmStatic external fun contoUsaEGetta(pickle: String, chiave: ByteArray, quante: Int): String
    @JvmStatic external fun contoFirma(pickle: String, chiave: ByteArray, messaggio: ByteArray): String
    @JvmStatic external fun contoIdentita(pickle: String, chiave: ByteArray): String
    @JvmStatic external fun firmaValida(pubblica: String, messaggio: ByteArray, firma: String): Boolean

    // ── La busta alla partenza ──────────────────────────────────────
    @JvmStatic external fun s3Cifra(sessione: String, chiave: ByteArray, chiaro: ByteArray): String?

    // ── La busta all'arrivo ─────────────────────────────────────────
    @JvmStatic external fun s3Testa(busta: ByteArray): String?

    @JvmStatic external fun s3Apri(conto: String, chiave: ByteArray, sessione: String, kemSegreta: ByteArray, suaCurve: String, busta: ByteArray): String?

    // ── Apertura della sessione in uscita ───────────────────────────
    @JvmStatic external fun s3ApriUscita(conto: String, chiave: ByteArray, suaCurve: String, suaUsa: String, suaKem: ByteArray): String?
}
