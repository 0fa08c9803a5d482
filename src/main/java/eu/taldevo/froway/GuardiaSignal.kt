package eu.taldevo.froway

import android.content.Context
import org.signal.libsignal.protocol.ecc.ECKeyPair

/**
 * Prova una volta per processo che libsignal si carichi e faccia i conti:
 * la sua parte nativa può mancare o non essere per questo processore.
 */
object GuardiaSignal {

    @Volatile private var esito: String? = null

    /** "" se libsignal si può usare, altrimenti il perché. */
    fun problema(ctx: Context): String = esito ?: synchronized(this) {
        esito ?: prova().also { esito = it }
    }

    private fun prova(): String = try {
        val a = ECKeyPair.generate()
        val b = ECKeyPair.generate()
        if (a.privateKey.calculateAgreement(b.publicKey) contentEquals b.privateKey.calculateAgreement(a.publicKey)) ""
        else "libsignal dà accordi di chiave che non coincidono"
    } catch (e: Throwable) {
        "libsignal non si carica su questo telefono (${System.getProperty("os.arch")}): ${e.javaClass.simpleName}: ${e.message}"
    }
}
