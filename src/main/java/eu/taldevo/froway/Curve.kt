package eu.taldevo.froway

import android.content.Context

/**
 * Il selettore fra curva nuova e vecchia: si usa la curva nuova SOLO se è accesa e il
 * collaudo passa; altrimenti libsignal. Il collaudo gira tutto nel telefono.
 */
object Curve {

    /** Esito del collaudo, calcolato una volta sola per processo. */
    @Volatile private var collaudo: String? = null

    /** Interruttore della curva nuova: impostato in prepara(), letto in attuale(). */
    @Volatile var nuovaAccesa: Boolean = true

    /** Legge da Sviluppatore se la curva nuova è accesa. */
    fun prepara(ctx: Context) {
        // This only sets the switch. The self-test result stays cached, so turning the curve back
        // on does not run the test again.
        nuovaAccesa = Sviluppatore.cifrarioNuovo(ctx)
    }

    /** La curva da usare adesso per un'operazione qualunque. */
    fun attuale(): Curva =
        if (nuovaAccesa && perche.isEmpty()) CurvaNuova else CurvaSignal

    /**
     * Vuoto = collaudo superato. Altrimenti il perché, chiaro e leggibile: è quella
     * stringa che finisce in Crediti, non un "errore sconosciuto".
     */
    val perche: String
        get() = collaudo ?: synchronized(this) { collaudo ?: collauda().also { collaudo = it } }

    /** Confronta le due curve per [giri] volte: "" se coincidono, altrimenti il motivo. */
    fun collauda(giri: Int = 8): String {
        // Any Throwable, including require failures and native errors, becomes a readable reason.
        // That way perche never throws, and attuale falls back to libsignal.
        return try {
            if (!Cifrario.pronto()) return "libreria cifrario assente"
            // Each round uses fresh random pairs, by default 8 rounds.
            repeat(giri) { i ->
                val (aSeg, aPub) = CurvaSignal.coppia()
                val (bSeg, bPub) = CurvaNuova.coppia()
                // Both implementations compute both sides, with keys from mixed origins. For
                // example, a comes from libsignal and b from the native library. All four secrets
                // must be identical.
                val viaVecchia = CurvaSignal.accordo(aSeg, bPub)
                val doveOspita = CurvaNuova.accordo(bSeg, aPub)
                val doveOspitata = CurvaNuova.accordo(aSeg, bPub)
                val doveViaggia = CurvaSignal.accordo(bSeg, aPub)
                if (!(viaVecchia contentEquals doveOspita &&
                            viaVecchia contentEquals doveOspitata &&
                            viaVecchia contentEquals doveViaggia))
                    return "gli scambi non coincidono con libsignal"
                // la pubblica ricavata dal cifrario deve coincidere col formato libsignal
                val pubNuda = Cifrario.curvaPubblica(aSeg)
                    ?: return "pubblica non ricavata"
                // The native code derives the public key from a secret made by libsignal. With
                // 0x05 in front, it must equal libsignal's own 33-byte public key.
                if (!((byteArrayOf(5) + pubNuda) contentEquals aPub))
                    return "la pubblica ricavata non coincide"
                // il sigillo stanza chiuso con una curva deve aprirsi con ciascuna delle due
                val contenuto = "froway-collaudo-$i".toByteArray()
                // All four sender/receiver pairings must open, so sealing and opening never need
                // to use the same curve.
                for (mitt in listOf(CurvaSignal, CurvaNuova))
                    for (dest in listOf(CurvaSignal, CurvaNuova)) {
                        val busta = SigilloStanza.sigilla(mitt, bPub, contenuto)
                        val apri = SigilloStanza.apri(dest, bSeg, busta)
                        if (apri == null || !apri.contentEquals(contenuto))
                            return "sigillo ${mitt.nome}→${dest.nome} non si apre"
                    }
            }
            ""
        } catch (e: Throwable) {
            "collaudo fallito: ${e.javaClass.simpleName}: ${e.message}"
        }
    }
}
