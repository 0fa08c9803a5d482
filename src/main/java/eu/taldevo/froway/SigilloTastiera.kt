package eu.taldevo.froway

import android.content.Context
import android.content.SharedPreferences
import eu.taldevo.chat.ChiaviDispositivo
import eu.taldevo.chat.PersonaChat
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Sigillo visibile nelle chat: un messaggio protetto viaggia come testo con
 * questa intestazione.
 * I blocchi sono [dispositivo:k:dati]: k>0 = sigillo di [Sigilli],
 * 0 = fallback di [ChiaviDispositivo]; ogni dispositivo apre il proprio.
 */
object SigilloTastiera {
    const val INTESTAZIONE = "🔒 CONTENUTO PROTETTO"
    private val FORMA = Regex("FW([12])\\.([0-9A-Za-z-]{8,64})\\.([0-9A-Za-z+/=:,-]+)")

    /** Riferimento stabile di un sigillo (hash del suo blocco di dati), per
     *  ritrovare l'apertura della stessa copia del testo. */
    fun rif(sigillo: String): String {
        // Only the matched sigil is hashed, so the header or text around it does not change the
        // reference. It is 8 bytes, written as 16 hex characters.
        val d = FORMA.find(sigillo)?.value.orEmpty()
        return MessageDigest.getInstance("SHA-256").digest(d.toByteArray()).take(8)
            .joinToString("") { "%02x".format(it) }
    }

    /** Chiude [testo] per ogni dispositivo della persona; il sigillo si può
     *  postare. Ricorda SUBITO il testo in chiaro e per chi è stato chiuso. */
    fun chiudi(ctx: Context, persona: Rubrica.Persona, testo: String): String? {
        if (!ChiaviDispositivo.esiste()) return null
        val myId = ChiaviDispositivo.id(ctx)
        runCatching { Deposito.pronto(ctx) }
        val blocchi = ArrayList<String>()
        for (d in persona.dispositivi) {
            // un errore del sigillo salta il dispositivo, senza fallback
            val j = try { Sigilli.sigilla(ctx, d.deviceId, testo) } catch (e: Exception) { continue }
            // A result of type "s3" always becomes k=33. Otherwise k comes from the result, and 0
            // means ECDH.
            val k = if (j?.optString("t") == "s3") 33 else j?.optInt("k") // k=0 => ECDH
            if (j != null) {
                blocchi.add("${d.deviceId}:$k:${j.optString("m")}")
                continue
            }
            // The ECDH fallback runs only when Sigilli returns null. An exception skips the device
            // instead.
            ChiaviDispositivo.chiudi(testo, d.chiavePubblica)?.let { blocchi.add("${d.deviceId}:0:$it") }
        }
        if (blocchi.isEmpty()) return null
        val out = "$INTESTAZIONE\nFW2.$myId.${blocchi.joinToString(",")}"
        // The sender cannot open its own block for another person's device, so the plain text is
        // stored under the posted copy's reference.
        ricorda(ctx, rif(out), testo, "Tu", persona.id)
        return out
    }

    private fun aperti(ctx: Context) = ctx.getSharedPreferences("froway_sigilli_aperti", Context.MODE_PRIVATE)
    private fun ricorda(ctx: Context, rif: String, testo: String, da: String, persona: String) {
        val pr = aperti(ctx)
        val ed = pr.edit().putString(rif, JSONObject().put("t", testo).put("c", da).put("p", persona).put("q", System.currentTimeMillis()).toString())
        // Past 320 entries the 40 with the oldest "q" are removed. Entries that cannot be parsed
        // count as 0 and go first. The count is taken before this put.
        if (pr.all.size > 320) pr.all.entries.sortedBy { runCatching { JSONObject(it.value as String).optLong("q") }.getOrDefault(0L) }.take(40).forEach { ed.remove(it.key) }
        ed.apply()
    }

    class Aperto(val testo: String, val daChi: String, val persona: String, val rif: String)

    fun eUnSigillo(testo: String) = FORMA.containsMatchIn(testo)

    private fun giaAperto(ctx: Context, rif: String): Aperto? {
        aperti(ctx).getString(rif, null)?.let { s ->
            runCatching { JSONObject(s) }.getOrNull()?.let { j ->
                return Aperto(j.optString("t"), j.optString("c"), j.optString("p"), rif)
            }
        }
        // già recapitato in chiaro in una chat? (tu l'hai chiuso o già aperto)
        for (p in Rubrica.persone(ctx) + Rubrica.altri(ctx)) {
            PersonaChat.messaggi(ctx, p.id).firstOrNull { it.rif == rif || it.rif == "wa$rif" || it.rif == "waB$rif" }?.let {
                return Aperto(it.testo, if (it.daMe) "Tu" else p.nome, p.id, rif)
            }
        }
        return null
    }

    /**
     * Apre il blocco del PROPRIO dispositivo. Ritorna null se il messaggio non
     * è un sigillo, non è per questo dispositivo, o le chiavi non corrispondono.
     */
    fun apri(ctx: Context, testo: String): Aperto? {
        if (!ChiaviDispositivo.esiste()) return null
        val m = FORMA.find(testo) ?: return null
        val rif = rif(testo)
        // The cache is checked before the block lookup, so a copy already opened or sent still
        // opens without a block for this device.
        giaAperto(ctx, rif)?.let { return it }
        val ver2 = m.groupValues[1] == "2"
        val destId = m.groupValues[2]
        val myId = ChiaviDispositivo.id(ctx)
        // Only the block prefixed with this device's id is used. Blocks for other devices are
        // ignored.
        val riga = m.groupValues[3].split(',').firstOrNull { it.startsWith("$myId:") } ?: return null
        val blocco = riga.substringAfter(':')
        val p = Rubrica.diChiE(ctx, destId)
        // chi l'ha chiuso: io (blocco di un mio device) o un destinatario
        val (destinatarioPub, daChi) = when {
            // When the sigil comes from this device, its own public key is used for the agreement.
            destId == myId -> (ChiaviDispositivo.pubblica() ?: return null) to "Tu"
            else -> {
                if (p != null) p.second.chiavePubblica to p.first.nome
                else Gruppi.membroCon(ctx, destId)?.let { (n, d) -> d.chiavePubblica to Gruppi.nomeDi(ctx, n) } ?: return null
            }
        }
        // FW1 blocks carry no k and are always opened with the ECDH fallback.
        val k = if (ver2) blocco.substringBefore(':') else "0"
        val payload = if (ver2) blocco.substringAfter(':') else blocco
        val chiaro = if (k == "0") ChiaviDispositivo.apri(payload, destinatarioPub)
            else runCatching { Sigilli.apri(ctx, destId, JSONObject().put("k", k.toIntOrNull() ?: return null).put("m", payload)) }.getOrNull()
        chiaro?.let {
            // The sender is neither this device nor a contact, so the persona is empty.
            val persona = p?.first?.id ?: ""
            ricorda(ctx, rif, it, daChi, persona)
            return Aperto(it, daChi, persona, rif)
        }
        return null
    }
}
