package eu.taldevo.froway

import kotlin.Pair

import org.signal.libsignal.protocol.InvalidKeyException
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPrivateKey
import org.signal.libsignal.protocol.ecc.ECPublicKey

/** Curva vecchia: libsignal invariata, usata se la curva nuova è spenta o il collaudo non passa. */
object CurvaSignal : Curva {
    override val nome = "libsignal"

    override fun coppia(): Pair<ByteArray, ByteArray> {
        val p = ECKeyPair.generate()
        // serialize already gives the formats Curva promises, so no translation is needed here.
        return p.privateKey.serialize() to p.publicKey.serialize()
    }

    @Throws(InvalidKeyException::class)
    override fun accordo(segreta: ByteArray, pubblica: ByteArray): ByteArray =
        ECPrivateKey(segreta).calculateAgreement(ECPublicKey(pubblica))
}
