package eu.taldevo.froway

import kotlin.Pair

import org.signal.libsignal.protocol.InvalidKeyException

/**
 * Accordo di chiave X25519. Il formato resta quello di libsignal (segreta a 32 byte nudi,
 * pubblica con prefisso 0x05); il cifrario lavora col proprio formato "nudo" e CurvaNuova
 * traduce da una parte sola, così fuori da qui le due curve si usano allo stesso modo.
 */
interface Curva {
    /**
     * This name appears in self-test failure messages, such as the seal direction that failed.
     */
    val nome: String

    /** Coppia nel formato libsignal: segreta a 32 byte nudi, pubblica col prefisso 0x05. */
    fun coppia(): Pair<ByteArray, ByteArray>

    /**
     * CurvaSignal reports a bad key with InvalidKeyException. CurvaNuova instead fails through
     * require or error.
     */
    @Throws(InvalidKeyException::class)
    fun accordo(segreta: ByteArray, pubblica: ByteArray): ByteArray
}
