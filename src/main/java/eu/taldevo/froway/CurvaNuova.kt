/*
 * Adapts the native Cifrario curve to libsignal's key format, so Curva callers treat both curves
 * alike: public keys leaving here gain a 0x05 prefix, incoming ones lose it, and null native
 * results become exceptions.
 */
package eu.taldevo.froway

import kotlin.Pair

/** Curva nuova: il cifrario nativo, tradotto nel formato di libsignal. */
object CurvaNuova : Curva {
    override val nome = "cifrario"

    override fun coppia(): Pair<ByteArray, ByteArray> {
        val p = Cifrario.curvaCoppia() ?: error("cifrario: coppia non generata")
        require(p.size == 64)
        // The first 32 native bytes are the secret, the last 32 the bare public key.
        return p.copyOfRange(0, 32) to (byteArrayOf(5) + p.copyOfRange(32, 64))
    }

    override fun accordo(segreta: ByteArray, pubblica: ByteArray): ByteArray {
        require(segreta.size == 32) { "segreta di ${segreta.size} byte" }
        require(pubblica.size == 33 && pubblica[0] == 5.toByte()) {
            "pubblica non nel formato 0x05+32"
        }
        return Cifrario.curvaAccordo(segreta, pubblica.copyOfRange(1, 33))
            ?: error("cifrario: chiave non valida")
    }

    private const val TIPO: Byte = 5   // prefisso delle pubbliche nel formato libsignal
}
