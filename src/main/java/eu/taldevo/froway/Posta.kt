/*
 * Posta moves chat letters in both directions. Incoming letters come from two places: a mailbox on
 * the site, reached with a single-use withdrawal token, and a deposit. Each envelope is opened
 * with the device key, an inner seal is removed when there is one, the sender is checked, and the
 * letter becomes either a message in a thread or an effect such as a reaction, receipt, deletion,
 * call, timer or group change. Outgoing messages are stored locally first. Then parte seals and
 * posts one envelope per recipient device, choosing the deposit or the mailbox for each, and
 * records the envelope id so that controllaConsegna and riprova can later mark delivery or resend.
 * A lock serialises ritira, a set of in-flight ids keeps a message from leaving twice, and
 * in-memory counters cap seal warnings and resends.
 */
package eu.taldevo.froway

import android.content.Context
import android.util.Base64
import android.util.Log
import eu.taldevo.accesso.Forziere
import eu.taldevo.chat.ChatRete
import eu.taldevo.chat.ChiaviDispositivo
import eu.taldevo.chat.PersonaChat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * La posta delle chat: ritiro dalla cassetta e dal deposito, spedizione delle lettere,
 * conferme di lettura e di consegna.
 */
object Posta {

    /**
     * Suffix added to the author of messages bridged from WhatsApp. contenuto strips it into the
     * "wa" field, and salvaRicevuto appends it again on arrival.
     */
    const val DA_WHATSAPP = " · WhatsApp"

    /**
     * Log tag shared by every warning in this object.
     */
    private const val TAG = "FroWay"

    /** Una sola discesa in Posta per volta. */
    private val uno = Any()

    /** I fili da cui sono arrivati messaggi nell'ultimo ritiro. */
    @Volatile var nuoviDa: Set<String> = emptySet()
        private set

    /** Quando ho chiesto "chi sei?" per ciascun telefono: per non chiederlo a ogni ritiro. */
    private val richiesti = ConcurrentHashMap<String, Long>()

    /** I tipi che si portano a casa col file oltre che col testo. */
    private val TIPI_CON_FILE = setOf("immagine", "audio", "file", "sticker", "video")

    /** Quante volte un sigillo (o una lettera da rimettere in invio) si e' guastato. */
    private val guasti = ConcurrentHashMap<String, Int>()

    /** Gli id dei messaggi che stanno partendo in questo momento: nessuno parte due volte. */
    private val inPartenza = ConcurrentHashMap.newKeySet<Long>()

    // =====================================================================
    //  Ritiro
    // =====================================================================

    /**
     * Un giro di ritiro: cassetta e deposito. Torna quante lettere ha portato a casa
     * (-1 se nessuna delle due ha risposto).
     */
    fun ritira(ctx: Context, forziere: Forziere): Int = synchronized(uno) {
        // The round runs in order: publish seals, check keys, mailbox, deposit, then cleanup. Each
        // step is wrapped so that a failure in one step never skips the later ones.
        Diagnosi.nota("ritiro: inizio (telefono ${Diagnosi.corto(runCatching { ChiaviDispositivo.id(ctx) }.getOrNull())}, chiave ${ChiaviDispositivo.esiste()}, deposito ${Deposito.configurato()}, sito ${!forziere.sowaySito.isNullOrBlank()})")
        // Seal publication and the key check go first so that peers can seal for this device.
        // Their errors are swallowed so the round still collects mail.
        runCatching { Sigilli.pubblica(ctx) }
        runCatching { ControlloChiavi.forse(ctx) }

        // Both sources add thread ids here. The two calls run one after the other under the lock,
        // so a plain HashSet is enough.
        val dovePasso = HashSet<String>()

        // A thrown error becomes -1, meaning "did not answer", and the deposit is still tried
        // afterwards.
        val n = runCatching { ritiraDallaCassetta(ctx, forziere, dovePasso) }
            .onFailure { Log.w(TAG, "ritiro dalla cassetta non riuscito", it) }
            .onFailure { Diagnosi.errore("cassetta", it) }
            .getOrDefault(-1)

        val nDeposito = runCatching { ritiraDalDeposito(ctx, forziere, dovePasso) }
            .onFailure { Log.w(TAG, "ritiro dal deposito non riuscito", it) }
            .onFailure { Diagnosi.errore("deposito", it) }
            .getOrDefault(-1)

        Diagnosi.nota("ritiro: fine (cassetta $n, deposito $nDeposito, da ${dovePasso.size})")
        // Published only after both sources have finished.
        nuoviDa = dovePasso
        if (dovePasso.isNotEmpty()) runCatching { AssistenteInAscolto.arrivati(ctx, dovePasso) }

        runCatching { Tempo.pulisci(ctx) }
        runCatching { Profilo.giro(ctx) }

        when {
            // Example: mailbox -1 and deposit 3 give 0+3=3. Mailbox 0 and deposit -1 give 0. Only
            // when both are -1 does the round report -1.
            n < 0 && nDeposito < 0 -> -1 // entrambe a vuoto: la posta non risponde
            else -> maxOf(n, 0) + maxOf(nDeposito, 0) // quante ne ho portate a casa, in tutto
        }
    }

    /**
     * Di chi e' il telefono che scrive: (numero, in rubrica, dispositivo).
     *  - telefono di una persona in rubrica;
     *  - membro di un gruppo che conosco;
     *  - altrimenti null.
     */
    private fun mittente(ctx: Context, deviceId: String):
            Triple<String, Boolean, Rubrica.Dispositivo>? {
        // The contact book comes first. A match there counts as known (true) and uses the
        // contact's id as the number.
        Rubrica.diChiE(ctx, deviceId)?.let { return Triple(it.first.id, true, it.second) }
        val m = Gruppi.membroCon(ctx, deviceId) ?: return null
        // A group member is not a contact (false). Its number keeps only digits, so "+39 333-12"
        // becomes "3933312", matching the digit-only thread ids.
        return Triple(m.first.filter(Char::isDigit), false, m.second)
    }

    /**
     * Puo' scrivermi questo numero? Si', se chiunque puo' scrivermi o se e' in rubrica;
     * altrimenti solo se io gli ho gia' scritto.
     */
    private fun puoScrivermi(ctx: Context, numero: String): Boolean {
        // A chiMiScrive value of 0 lets anyone through, and so does a number in the contact book.
        if (Profilo.chiMiScrive(ctx) == 0 || Rubrica.inRubrica(ctx, numero)) return true
        // Otherwise the sender is allowed only if the thread already holds at least one message
        // sent by this device.
        return PersonaChat.messaggi(ctx, numero).any { it.daMe } // ti avevo gia' scritto: dialogo in corso
    }

    /**
     * Un messaggio privato da un numero che conosco solo dai gruppi: se puo' scrivermi,
     * i suoi telefoni entrano in rubrica.
     */
    private fun conosci(ctx: Context, telefono: String, j: JSONObject?): Boolean {
        // A letter that is not JSON never promotes its sender.
        if (j == null) return false
        // Group traffic and the control types below do not count as a private conversation, so
        // they leave the contact book unchanged.
        if (j.optString("g").isNotBlank()) return false
        if (j.optString("t") in setOf("sveglia", "g-invito", "g-esce", "s2-guasto")) return false
        // Promotion follows the same rule as an ordinary private message.
        if (!puoScrivermi(ctx, telefono)) return false
        val altri = Gruppi.telefoniDi(ctx, telefono)
        if (altri.isEmpty()) return false
        // The devices known from groups are added under the "+"-prefixed number. Returning true
        // lets the caller treat the sender as known for this letter.
        Rubrica.aggiungiAltro(ctx, "+$telefono", altri)
        return true
    }

    /** Al massimo una richiesta all'ora per telefono. */
    private fun daRichiedere(deviceId: String): Boolean {
        val adesso = System.currentTimeMillis()
        // Example: a first request at time t is allowed and recorded. Another at t+30 min returns
        // false. One at t+61 min is allowed and moves the record. A device never asked has no
        // entry, so 0L is used and the check passes.
        if (adesso - (richiesti[deviceId] ?: 0L) < 60L * 60 * 1000) return false
        richiesti[deviceId] = adesso
        return true
    }

    /** Le lettere dal deposito. */
    private fun ritiraDalDeposito(ctx: Context, forziere: Forziere, dovePasso: HashSet<String>): Int {
        // A deposit that is not set up, or a device with no key, yields 0 and not -1, so ritira
        // does not count it as a failure.
        if (!Deposito.configurato() || !ChiaviDispositivo.esiste()) {
            Diagnosi.nota("deposito: saltato (configurato ${Deposito.configurato()}, chiave ${ChiaviDispositivo.esiste()})")
            return 0
        }
        // The result is only logged. Any side effect of pronto happens before the letters are
        // fetched.
        val pronto = Deposito.pronto(ctx)
        val quiId = ChiaviDispositivo.id(ctx)
        val lettere = try {
            Deposito.lettere(quiId)
        } catch (e: Exception) {
            // The error is recorded here and rethrown, so ritira turns it into -1 for the deposit.
            Diagnosi.errore("deposito: lettere", e); throw e
        }
        Diagnosi.nota("deposito: pronto $pronto, ${lettere.length()} lettere per ${Diagnosi.corto(quiId)}")
        if (lettere.length() == 0) return 0

        // Qualche mittente sconosciuto: prima si aggiorna la rubrica.
        if ((0 until lettere.length()).any { mittente(ctx, lettere.getJSONObject(it).optString("da")) == null }
            && Rubrica.haIlPermesso(ctx)) {
            // The contact book is refreshed only when permission is held. Failures are ignored and
            // the unknown senders are retried below.
            runCatching { Rubrica.aggiorna(ctx, forziere) }
        }
        // I telefoni che la rubrica non riconosce si chiedono tutti insieme.
        val daChiedere = (0 until lettere.length()).map { lettere.getJSONObject(it).optString("da") }
            .filter { it.isNotBlank() && Rubrica.diChiE(ctx, it) == null && daRichiedere(it) }
            .distinct()
        // daRichiedere runs inside the filter, so each device is asked about at most once an hour,
        // and all devices still unknown go in one request.
        if (daChiedere.isNotEmpty()) {
            runCatching { Rubrica.chi(ctx, forziere, daChiedere) }
                .onFailure { Log.w(TAG, "non so di chi sono i telefoni che scrivono", it) }
        }
        // Letters are confirmed in one call after the loop. A letter left out of this list stays
        // on the deposit and is fetched again in a later round.
        val confermare = ArrayList<Pair<Int, String>>() // (busta, segreto) da confermare al deposito
        // portate counts letters that became messages. restano counts letters that were handled
        // but produced no new message.
        var portate = 0; var restano = 0
        for (i in 0 until lettere.length()) {
            val l = lettere.getJSONObject(i)
            val idBusta = l.optInt("id")
            val chi = mittente(ctx, l.optString("da"))
            // Not confirmed, so once the contact book knows the device a later round can open the
            // letter.
            if (chi == null) { // mittente sconosciuto: la lettera resta sul deposito
                Diagnosi.nota("lettera $idBusta: mittente sconosciuto ${Diagnosi.corto(l.optString("da"))}, resta li'")
                continue
            }
            val (telefonoVero, noto, suo) = chi

            // Outer layer: opened with this device's key and checked against the sender's public
            // key.
            val apertaPrima = ChiaviDispositivo.apri(l.optString("busta"), suo.chiavePubblica)
            // Also left unconfirmed, like the unknown sender above.
            if (apertaPrima == null) {
                Diagnosi.nota("lettera $idBusta da ${Diagnosi.corto(l.optString("da"))}: la busta non si apre con la mia chiave")
                continue
            }
            var chiaro = apertaPrima
            // An outer layer that is not JSON is skipped without confirmation.
            val payload = runCatching { JSONObject(chiaro) }.getOrNull() ?: run {
                Diagnosi.nota("lettera $idBusta: busta aperta ma non e' JSON")
                continue
            }
            Diagnosi.nota("lettera $idBusta da ${Diagnosi.corto(l.optString("da"))}: aperta (tipo ${payload.optString("t").ifBlank { "-" }})")
            // Lettera sigillata: si apre il sigillo.
            if (payload.optString("t") == "s2" || payload.optString("t") == "s3") {
                try {
                    // An inner seal of type "s2" or "s3" replaces chiaro with the plaintext that
                    // Sigilli keeps per sender device.
                    chiaro = Sigilli.apri(ctx, l.optString("da"), payload)
                } catch (_: Sigillo.Doppione) {
                    // A duplicate was already handled once, so the envelope is only confirmed, to
                    // clear it from the deposit.
                    confermare += idBusta to payload.optString("s") // duplicato: si conferma e basta
                    continue
                } catch (e: Exception) {
                    // Il sigillo non si apre: la confermo comunque, avviso e chiedo al mittente di rimandarla.
                    Log.w(TAG, "lettera sigillata che non si apre", e)
                    Diagnosi.errore("lettera $idBusta: sigillo", e)
                    // Confirmed anyway, so the same broken letter does not come back each round.
                    // The sender is asked to resend it instead.
                    confermare += idBusta to payload.optString("s")
                    runCatching {
                        notaDiSistema(ctx, telefonoVero,
                            "🔒 Un messaggio da questo telefono non si è aperto (${("${e.javaClass.simpleName}: ${e.message ?: ""}").take(160)}). Gliel'ho fatto rimandare.")
                    }
                    // Forgets the seal and sends the sender an "s2-guasto" notice, capped per
                    // device inside sigilloGuasto.
                    sigilloGuasto(ctx, suo, idBusta)
                    restano++; continue
                }
            }
            // An inner text that is not JSON is skipped without confirmation.
            val lettera = runCatching { JSONObject(chiaro) }.getOrNull() ?: continue
            // The outer layer's secret is preferred. A letter without an inner seal carries it
            // only in the inner object.
            val segreto = payload.optString("s").ifBlank { lettera.optString("s") }
            // The peer could not open a seal from this device. The seal is forgotten, so the next
            // one starts fresh, and the letter with id "l" is queued to leave again.
            if (lettera.optString("t") == "s2-guasto") { // il mio sigillo da lui non si e' aperto: si riparte
                Sigilli.dimentica(ctx, l.optString("da"))
                rimettiInInvio(ctx, lettera.optInt("l"))
                confermare += idBusta to segreto
                restano++; continue
            }
            // A "dep" object means the content is a file stored on the deposit. The letter only
            // says where it is.
            val dove = lettera.optJSONObject("dep")?.let { Deposito.Dove.da(it) }
            // Short-circuit matters here: conosci, which may add contacts, runs only for senders
            // not already known. Group letters and "g-" control types skip the puoScrivermi check.
            val accetta = (noto || conosci(ctx, telefonoVero, lettera)) &&
                (lettera.optString("g").isNotBlank() || lettera.optString("t").startsWith("g-") || puoScrivermi(ctx, telefonoVero))

            val tipo = lettera.optString("t")

            // Group calls ignore accetta and check only the block list. They are always confirmed
            // and count as restano.
            if (tipo.startsWith("cg-")) { // chiamata di gruppo
                if (!StatoChat.bloccata(ctx, telefonoVero)) runCatching { ChiamateGruppo.arriva(ctx, telefonoVero, l.optString("da"), lettera) }
                confermare += idBusta to segreto
                restano++; continue
            }
            // Private calls need accetta and no block. They are confirmed whether or not they
            // ring.
            if (tipo.startsWith("c-")) { // chiamata
                if (accetta && !StatoChat.bloccata(ctx, telefonoVero)) {
                    // Sconosciuto e silenziato: non squilla, resta la nota.
                    if (Profilo.silenziaSconosciuti(ctx) && !Rubrica.inRubrica(ctx, telefonoVero)) {
                        // Only the proposal leaves a missed-call note, so other call signals from
                        // a silenced stranger leave no trace.
                        if (lettera.optString("t") == "c-proposta") notaDiSistema(ctx, telefonoVero, "📞 Chiamata persa: non è fra i tuoi contatti, non ha squillato")
                    } else {
                        runCatching { Chiamate.arriva(ctx, telefonoVero, l.optString("da"), lettera) }
                    }
                }
                confermare += idBusta to segreto
                restano++; continue
            }

            // Senza file sul deposito.
            if (dove == null) {
                // Content is inline. An empty result means rejected, duplicate or a control type,
                // and the letter is still confirmed.
                val riferimento = salvaRicevuto(ctx, telefonoVero, accetta, idBusta, chiaro)
                if (riferimento.isNotEmpty()) { portate++; dovePasso += riferimento } else restano++
                confermare += idBusta to segreto
                continue
            }

            // Con file sul deposito: si scarica solo se il mittente puo' scrivermi e il messaggio non c'e' gia'.
            val idGruppo = lettera.optString("g")
            // In groups, whether the member may write is decided by the group and not by accetta.
            val puoAprirlo = if (idGruppo.isNotBlank()) {
                Gruppi.puoScrivermi(ctx, idGruppo, "+$telefonoVero")
            } else {
                accetta && !StatoChat.bloccata(ctx, telefonoVero)
            }
            // The thread id follows the same form that salvaRicevuto uses, so the duplicate check
            // below looks in the right thread.
            val filo = if (idGruppo.isNotBlank()) "g:$idGruppo" else telefonoVero
            val rif = lettera.optString("i")
            // A rif already present in the thread means the file was saved before, so it is not
            // downloaded again.
            val gia = rif.isNotBlank() && PersonaChat.messaggi(ctx, filo).any { it.rif == rif }

            if (puoAprirlo && !gia) {
                val kind = lettera.optString("t").ifBlank { "file" }
                // Any path in the sender's name is dropped, so "a/b\c.jpg" becomes "c.jpg", capped
                // at 120 characters.
                val nome = lettera.optString("nome").substringAfterLast('/').substringAfterLast('\\').take(120)
                val f = Media.nuovoFile(ctx, kind, Media.estensione(lettera.optString("mime"), nome))
                // Downloads straight into the new local file.
                val scaricato = runCatching { Deposito.scarica(dove, f) }
                    .onFailure { Log.w(TAG, "file non scaricato", it) }
                if (scaricato.isSuccess) {
                    // If salvaRicevuto rejects the letter, the downloaded file is deleted so no
                    // orphan remains.
                    if (salvaRicevuto(ctx, telefonoVero, accetta, idBusta, chiaro, arrivato = f).isNotEmpty()) {
                        portate++; dovePasso += filo
                    } else f.delete()
                    // Confirmed only after a successful download.
                    confermare += idBusta to segreto
                }
                // Se lo scarico e' fallito la lettera resta sul deposito: al prossimo giro si riprova.
            } else {
                // Refused or already present: confirmed without downloading, so it does not
                // return.
                confermare += idBusta to segreto
            }
        }

        // A failed confirmation is only logged. The counts returned below are the same either way.
        runCatching { Deposito.conferma(quiId, confermare) }
            .onSuccess { if (confermare.isNotEmpty()) Diagnosi.nota("conferma: ${confermare.size} lettere") }
            .onFailure { Log.w(TAG, "conferma al deposito non riuscita", it); Diagnosi.errore("conferma", it) }
        // Example: 0 saved and 2 handled give 1, so the caller still sees that mail arrived. 3
        // saved give 3, whatever restano holds.
        return when {
            portate > 0 -> portate
            restano > 0 -> 1 // c'erano lettere, anche se non sono diventate messaggi
            else -> 0
        }
    }

    /** Le lettere dalla cassetta del sito. */
    private fun ritiraDallaCassetta(ctx: Context, forziere: Forziere, dovePasso: HashSet<String>): Int {
        // A trailing slash is trimmed from the site address. A missing site or key yields -1,
        // counted by ritira as no answer.
        val sito = forziere.sowaySito?.trimEnd('/') ?: ""
        if (sito.isEmpty() || !ChiaviDispositivo.esiste()) return -1
        val quiId = ChiaviDispositivo.id(ctx)

        // Un token di ritiro nuovo.
        fun tokenNuovo(): String? =
            runCatching {
                // The server issues a withdrawal token for this device id. A blank token counts as
                // none.
                val r = Spazio.chiama(forziere, "chat_token_ritiro", JSONObject().put("device_id", quiId))
                JSONObject(r).optString("token").takeIf { it.isNotBlank() }
            }.onFailure { Log.w(TAG, "token di ritiro non ottenuto", it) }.getOrNull()

        // The stored token is tried first. Tokens chain: each withdrawal returns the next one.
        var ritiro = PersonaChat.token(ctx) ?: tokenNuovo()
            ?: return -1
        var r = runCatching { ChatRete.ricevi(sito, quiId, ritiro) }.getOrNull()
        // One retry with a fresh token covers a stored token that is missing or already spent.
        if (r == null || !r.optBoolean("ok")) { // token assente o gia' usato
            ritiro = tokenNuovo() ?: return -1
            r = runCatching { ChatRete.ricevi(sito, quiId, ritiro) }.getOrNull()
        }
        if (r == null || !r.optBoolean("ok")) {
            Log.w(TAG, "ritiro non riuscito: ${r?.optString("errore")}"); return -1
        }
        // Ogni ritiro porta il prossimo token.
        PersonaChat.salvaToken(ctx, r.optString("prossimo_token").ifBlank { ritiro })

        // No "buste" array, or an empty one, is an empty round and not a failure.
        val buste = r.optJSONArray("buste") ?: return 0
        if (buste.length() == 0) return 0

        // Unlike the deposit path, a sender known only through a group is not unknown here.
        val sconosciuti = (0 until buste.length()).any {
            val da = buste.getJSONObject(it).optString("da")
            Rubrica.diChiE(ctx, da) == null && Gruppi.membroCon(ctx, da) == null
        }
        if (sconosciuti && Rubrica.haIlPermesso(ctx)) {
            // Not wrapped in runCatching, so an exception here ends the mailbox round and ritira
            // records -1.
            Rubrica.aggiorna(ctx, forziere)
        }
        if (sconosciuti) {
            // All still-unknown devices are asked about in one call, with no hourly throttle on
            // this path.
            runCatching {
                val daChiedere = (0 until buste.length()).map { buste.getJSONObject(it).optString("da") }
                    .filter { it.isNotBlank() && Rubrica.diChiE(ctx, it) == null }
                    .distinct()
                Rubrica.chi(ctx, forziere, daChiedere)
            }.onFailure { Log.w(TAG, "non so di chi sono i telefoni che scrivono", it) }
        }

        // Prima le porto a casa tutte, poi le confermo in un colpo solo.
        var portate = 0
        var restano = 0
        val bruciate = ArrayList<Int>()
        for (i in 0 until buste.length()) {
            val b = buste.getJSONObject(i)
            // An unknown sender or an envelope that will not open is skipped before bruciate, so
            // the server keeps it for a later round.
            val (telefonoVero, noto, suo) = mittente(ctx, b.optString("da")) ?: continue
            val chiaro = ChiaviDispositivo.apri(b.optString("busta"), suo.chiavePubblica) ?: continue
            val l = runCatching { JSONObject(chiaro) }.getOrNull()
            // l may be null for plain text. Then conosci returns false and only a known sender can
            // pass.
            val ammesso = (noto || conosci(ctx, telefonoVero, l)) &&
                (l?.optString("g").orEmpty().isNotBlank() || l?.optString("t").orEmpty().startsWith("g-") || puoScrivermi(ctx, telefonoVero))

            // An empty string means nothing was added. Anything else is the thread id that
            // received the message.
            when (val esito = salvaRicevuto(ctx, telefonoVero, ammesso, b.optInt("id"), chiaro)) {
                "" -> restano++
                else -> { portate++; dovePasso += esito }
            }
            // Every envelope that was opened is burned, whether or not it became a message.
            bruciate += b.optInt("id")
        }
        if (bruciate.isNotEmpty()) {
            runCatching {
                // Uses the token saved just above, falling back to the one used for this
                // withdrawal.
                val prossimo = PersonaChat.token(ctx) ?: ritiro
                val cb = ChatRete.conferma(sito, quiId, prossimo, bruciate)
                // La conferma porta il prossimo token.
                cb.optString("prossimo_token").takeIf { it.isNotBlank() }?.let {
                    PersonaChat.salvaToken(ctx, it)
                }
            }.onFailure { Log.w(TAG, "conferma del ritiro non riuscita", it) }
        }
        // Same rule as the deposit: message count, or 1 when envelopes came but none became
        // messages.
        return when {
            portate > 0 -> portate
            restano > 0 -> 1
            else -> 0
        }
    }

    // =====================================================================
    //  Portare una busta a casa
    // =====================================================================

    /**
     * Una lettera arrivata. Torna il filo in cui sta (privato o gruppo), oppure "" se non
     * e' diventata un messaggio.
     */
    private fun salvaRicevuto(
        ctx: Context,
        mittente: String,
        noto: Boolean,
        idBusta: Int,
        chiaro: String,
        arrivato: File? = null,
    ): String {
        // Plain text that is not JSON leaves l null and is stored whole as a text message further
        // down.
        val l = runCatching { JSONObject(chiaro) }.getOrNull()
        // A missing or blank "t" means a text message.
        val tipo = l?.optString("t").orEmpty().ifBlank { "testo" }
        var filo = mittente
        val numero = "+$mittente"

        // A wake-up only makes the device collect mail. It never becomes a message.
        if (tipo == "sveglia") return ""
        if (tipo == "g-invito") {
            // The !! cannot fail here, because a "g-invito" type can only have come from a
            // non-null l.
            val scheda = l!!.optJSONObject("scheda") ?: return ""
            // Invitations to a group not yet held go through the block and permission checks.
            // Updates to a known group skip them.
            val nuovo = Gruppi.gruppo(ctx, scheda.optString("id")) == null
            if (nuovo && StatoChat.bloccata(ctx, mittente)) return ""
            // A chiMiAggiunge value of 1 accepts new groups only from contacts. The refusal
            // becomes a system note in the sender's thread.
            if (nuovo && Profilo.chiMiAggiunge(ctx) == 1 && !Rubrica.inRubrica(ctx, mittente))
                return invitoScartato(ctx, mittente, scheda, "chi ti aggiunge ai gruppi: solo i tuoi contatti")
            // Accepted: the returned thread is "g:" plus the group id, so ritira lists it among
            // the threads with news.
            if (Gruppi.arrivaScheda(ctx, numero, scheda)) return "g:${scheda.optString("id")}"
            // Invito nuovo non accettato: si spiega perche'.
            if (nuovo) {
                val g = runCatching { Gruppi.Gruppo.da(scheda) }.getOrNull()
                // Checked in this order: an unreadable card, this device's number not in the card,
                // then a sender who is not an admin.
                val perche = when {
                    g == null -> "la scheda del gruppo non si legge"
                    g.membro(Rubrica.mioNumero(ctx)) == null -> "nella scheda non ci sei (il tuo numero: ${Rubrica.mioNumero(ctx)})"
                    !g.admin(numero) -> "per questo telefono il mittente è $numero, che nel gruppo non è admin"
                    else -> "non accettato"
                }
                return invitoScartato(ctx, mittente, scheda, perche)
            }
            // A rejected update to a known group is dropped without a note.
            return ""
        }

        val idGruppo = l?.optString("g").orEmpty()
        if (tipo == "g-esce") {
            // The leaving member is taken from the envelope's sender, so a letter can only
            // announce its own sender leaving.
            Gruppi.arrivaUscita(ctx, numero, idGruppo)
            return ""
        }
        // Group letters need the sender to be allowed in that group. Private letters need a known,
        // unblocked sender.
        if (idGruppo.isNotBlank()) {
            if (!Gruppi.puoScrivermi(ctx, idGruppo, numero)) return ""
            filo = "g:$idGruppo"
        } else if (!noto) {
            return ""
        } else if (StatoChat.bloccata(ctx, mittente)) {
            return ""
        }

        val inGruppo = idGruppo.isNotBlank()

        // --- cio' che non e' un messaggio in piu' ---

        if (tipo == "profilo") {
            // Profile data is applied only from private letters. In a group it is dropped.
            if (!inGruppo) Profilo.arriva(ctx, mittente, l!!)
            return ""
        }

        when (tipo) {
            "aperto" -> { // un mio messaggio "da vedere una volta" e' stato aperto
                // "a" holds the rif of the opened message. Only an unopened view-once message of
                // this device matches, and its file is removed.
                val rif = l!!.optString("a")
                PersonaChat.cambia(ctx, filo) { m ->
                    if (m.rif == rif && m.daMe && m.unaVolta && !m.aperto) {
                        if (m.percorso.isNotBlank()) runCatching { File(m.percorso).delete() }
                        m.copy(percorso = "", aperto = true)
                    } else m
                }
                return ""
            }
            "scrive" -> {
                // In a group, the typing signal counts only from a member allowed to write.
                if (inGruppo) {
                    if (Gruppi.puoScrivermi(ctx, idGruppo, numero)) Scrivendo.arriva(ctx, "g:$idGruppo", numero)
                } else {
                    Scrivendo.arriva(ctx, mittente, numero)
                }
                return ""
            }
            "reazione" -> {
                val rif = l!!.optString("a")
                // The emoji is capped at 8 characters. An empty string clears the peer's reaction.
                val e = l.optString("e").take(8)
                PersonaChat.cambia(ctx, filo) { m -> if (m.rif == rif) m.copy(reazioneSua = e) else m }
                return ""
            }
            "cancella" -> {
                val rif = l!!.optString("a")
                // Only messages not sent by this device are blanked, and in a group only those
                // written by the same sender.
                PersonaChat.cambia(ctx, filo) { m -> if (m.rif == rif && !m.daMe && (!inGruppo || m.autore == numero)) svuota(m) else m }
                return ""
            }
            "letto" -> { // conferme di lettura: solo nei privati
                // Read receipts are handled only in private threads, and only while receipts are
                // on in this device's profile.
                if (inGruppo) return ""
                if (!Profilo.conferme(ctx)) return ""
                val ids = l!!.optJSONArray("ids")?.let { a -> (0 until a.length()).map { a.optString(it) }.toSet() }.orEmpty()
                // A receipt marks each matching message of this device as both delivered and read.
                PersonaChat.cambia(ctx, filo) { m -> if (m.daMe && m.rif in ids) m.copy(consegnato = true, letto = true) else m }
                return ""
            }
            "tempo" -> {
                // Clamped to 0 … 366 days. For example 40,000,000 s becomes 31,622,400 s, and a
                // negative value becomes 0.
                val secondi = l!!.optInt("sec").coerceIn(0, 366 * 24 * 3600)
                // The name shown is the group name for the member, or the contact's name, falling
                // back to the number.
                val chi = if (inGruppo) Gruppi.nomeDi(ctx, numero)
                          else Rubrica.personaVera(ctx, mittente)?.nome ?: numero
                Tempo.arriva(ctx, filo, secondi, chi)
                return ""
            }
        }

        // --- un messaggio ---

        val rif = l?.optString("i").orEmpty()
        val nelFilo = PersonaChat.messaggi(ctx, filo)
        // A rif already in the thread means the letter arrived twice, for example through both the
        // mailbox and the deposit.
        if (rif.isNotBlank() && nelFilo.any { it.rif == rif }) return "" // gia' a casa

        val arrivatoAlle = System.currentTimeMillis()
        // Id unico anche per piu' lettere nello stesso istante, e prima dell'arrivo: i messaggi
        // scritti dopo prendono l'ora in millisecondi e non devono ritrovarlo.
        val id = generateSequence(arrivatoAlle - idBusta) { it - 1 }.first { n -> nelFilo.none { it.id == n } }
        val rifRisp = l?.optString("r").orEmpty()
        // The quoted text of a reply is capped at 200 characters.
        val citaz = l?.optString("rq").orEmpty().take(200)
        val inoltrato = l?.optInt("f") == 1
        // Only group messages carry an author. A "wa" name becomes "name · WhatsApp", and
        // otherwise the sender's number is used.
        val autore = if (!inGruppo) "" else
            l?.optString("wa")?.takeIf { it.isNotBlank() }?.let { "${it.take(60)}$DA_WHATSAPP" } ?: numero

        val x = l?.optLong("x") ?: 0L // messaggio a tempo: secondi di vita
        // The lifetime is capped at 31,622,400 s (366 days). Example: x=60 gives an expiry 60,000
        // ms after arrival, and 0 or less means no expiry.
        val scadeIl = if (x <= 0L) 0L else arrivatoAlle + x.coerceAtMost(31622400L) * 1000
        val unaVolta = l?.optInt("u") == 1 // da vedere una volta sola

        val messaggio = PersonaChat.Messaggio(
            id = id,
            quando = arrivatoAlle, daMe = false,
            testo = "", rif = rif,
            rispostaA = rifRisp, citazione = citaz, inoltrato = inoltrato,
            autore = autore, scadeIl = scadeIl, unaVolta = unaVolta,
        )
        // The typing indicator for this author stops as soon as a message from them is stored.
        Scrivendo.smette(filo, numero)

        if (tipo in TIPI_CON_FILE && l != null) {
            val mime = l.optString("mime")
            val nome = l.optString("nome").substringAfterLast('/').substringAfterLast('\\').take(120)
            // A file already downloaded from the deposit is used as is. Otherwise a new file
            // receives the inline data.
            val f = arrivato
                ?: Media.nuovoFile(ctx, tipo, Media.estensione(mime, nome))
            // If base64 decoding or writing fails, the message is still stored, with an empty
            // path.
            val presoFile = arrivato != null || runCatching {
                f.writeBytes(Base64.decode(l.optString("d"), Base64.NO_WRAP))
            }.isSuccess
            PersonaChat.aggiungiMessaggio(
                ctx, filo,
                messaggio.copy(
                    testo = if (tipo == "file") nome.ifBlank { "file" } else l.optString("c"),
                    tipo = tipo,
                    percorso = if (presoFile) f.absolutePath else "",
                    mime = mime,
                    nome = nome,
                ),
            )
            return filo
        }
        // A JSON letter with "d" uses that text. Plain non-JSON text is stored as received.
        val d = if (l != null && l.has("d")) l.optString("d") else chiaro
        PersonaChat.aggiungiMessaggio(ctx, filo, messaggio.copy(testo = d))
        // Mentions are checked only in groups. An error counts as not mentioned.
        if (inGruppo && runCatching { Menzioni.mia(ctx, l, d) }.getOrDefault(false))
            Menzioni.taggato.add(filo)
        return filo
    }

    /**
     * Un messaggio arrivato dalla tastiera. Torna false se il filo e' bloccato o se il
     * messaggio c'e' gia' (stesso rif, anche senza il prefisso "waB"/"wa").
     */
    fun dallaTastiera(ctx: Context, filo: String, testo: String, rif: String, daMe: Boolean): Boolean {
        // Both prefixes are stripped in turn, so "waBabc" and "waabc" both become "abc" and are
        // treated as the same message.
        val steso = rif.removePrefix("waB").removePrefix("wa")
        // Returns false for a blocked thread.
        if (StatoChat.bloccata(ctx, filo)) return false
        // A match on the exact rif or on the stripped rif counts as already present.
        if (PersonaChat.messaggi(ctx, filo).any { it.rif == rif || it.rif.removePrefix("waB").removePrefix("wa") == steso }) return false
        val ora = System.currentTimeMillis()
        // The arrival time doubles as id. The message counts as read and, when sent by this
        // device, as delivered.
        PersonaChat.aggiungiMessaggio(ctx, filo, PersonaChat.Messaggio(
            id = ora, quando = ora, daMe = daMe,
            testo = testo, consegnato = daMe, rif = rif,
            letto = true,
        ))
        return true
    }

    /**
     * Always returns "", so the caller reports that no thread gained a message even though a note
     * was added.
     */
    private fun invitoScartato(ctx: Context, mittente: String, scheda: JSONObject, motivo: String): String {
        runCatching {
            // The group name is capped at 60 characters. A failure to write the note is ignored.
            notaDiSistema(ctx, mittente, "Invito al gruppo «${scheda.optString("nome").take(60)}» non accettato: $motivo")
        }
        return ""
    }

    /** Una nota di sistema nel filo. */
    fun notaDiSistema(ctx: Context, filo: String, testo: String) {
        // The current time serves as id. Notes are stored as already read, so they do not add to
        // the unread count.
        val ora = System.currentTimeMillis()
        PersonaChat.aggiungiMessaggio(ctx, filo, PersonaChat.Messaggio(
            id = ora, quando = ora, daMe = false,
            testo = testo, tipo = "sistema", letto = true,
        ))
    }

    /** Un segnale: torna true se e' partito verso almeno un telefono. */
    fun segnale(ctx: Context, a: Rubrica.Persona, payload: JSONObject, sveglia: Boolean = false): Boolean =
        posa(ctx, a, payload.toString(), segnale = !sveglia, trattieni = sveglia) != null

    /** Il messaggio eliminato: resta il segno, spariscono contenuto e file. */
    fun svuota(m: PersonaChat.Messaggio): PersonaChat.Messaggio {
        // Deleting the file is best effort. A failure leaves the record blanked anyway.
        if (m.percorso.isNotBlank()) runCatching { File(m.percorso).delete() }
        // eliminato keeps a placeholder in the thread, and anteprima shows it as a deleted
        // message.
        return m.copy(
            testo = "", tipo = "testo", percorso = "", mime = "",
            rispostaA = "", citazione = "", reazioneMia = "", reazioneSua = "",
            eliminato = true,
        )
    }

    private fun conGruppo(persona: Rubrica.Persona, j: JSONObject): JSONObject {
        // A group persona "g:abc" puts "g":"abc" in the envelope, so the receiver files it in that
        // group's thread.
        if (persona.id.startsWith("g:")) j.put("g", persona.id.removePrefix("g:"))
        return j
    }

    /**
     * 16 hex characters taken from a random UUID, used as the message's cross-device reference.
     */
    private fun nuovoRif(): String = UUID.randomUUID().toString().replace("-", "").take(16)

    /** Sigilla (se si puo') e chiude la lettera per quel telefono. Null se il sigillo fallisce. */
    private fun chiudiPer(ctx: Context, telefono: Rubrica.Dispositivo, chiaro: String, segreto: String): String? {
        // An exception while sealing means the letter is not sent at all.
        val sigillata = try {
            Sigilli.sigilla(ctx, telefono.deviceId, chiaro)
        } catch (e: Exception) {
            Log.w(TAG, "lettera non sigillata, non la spedisco: ${e.message}")
            return null
        }
        // If sigilla returns null, the plain text goes out under the outer layer alone. Otherwise
        // the sealed object carries the deposit secret in "s".
        val testo = sigillata?.put("s", segreto)?.toString() ?: chiaro
        return ChiaviDispositivo.chiudi(testo, telefono.chiavePubblica)
    }

    /** Il sigillo con quel telefono si e' guastato: lo dimentico e (al massimo 5 volte) lo avviso. */
    private fun sigilloGuasto(ctx: Context, telefono: Rubrica.Dispositivo, idLettera: Int) {
        // The seal is forgotten every time, even after the warning cap is reached.
        Sigilli.dimentica(ctx, telefono.deviceId)
        // Counts failures per device for the life of the process.
        val volte = guasti.merge(telefono.deviceId, 1) { a, b -> a + b } ?: 1
        // Example: the sixth failure from the same device forgets the seal but sends no warning.
        if (volte > 5) return
        val segreto = Deposito.nuovoSegreto()
        // The warning uses only the outer layer, because the seal with this device has just been
        // dropped.
        val busta = ChiaviDispositivo.chiudi(
            JSONObject().put("t", "s2-guasto").put("l", idLettera).put("s", segreto).toString(),
            telefono.chiavePubblica,
        ) ?: return
        runCatching {
            // Posted as a signal with no wake-up. A failure is only logged.
            Deposito.posaLettera(ChiaviDispositivo.id(ctx), telefono.deviceId, busta, segreto, segnale = true, sveglia = false)
        }.onFailure { Log.w(TAG, "avviso di sigillo guasto non partito", it) }
    }

    /** La lettera idLettera non e' arrivata: il messaggio torna da spedire (al massimo 3 volte). */
    private fun rimettiInInvio(ctx: Context, idLettera: Int) {
        // Letter ids are positive, so 0 or less means the letter named none.
        if (idLettera <= 0) return
        // Scans every conversation, because the letter id alone does not say which thread sent it.
        for (persona in Rubrica.conversazioni(ctx)) {
            PersonaChat.cambia(ctx, persona.id) { m ->
                if (m.daMe && m.suDeposito && m.bustaId == idLettera && !m.eliminato) {
                    val volte = guasti.merge("m${m.rif}", 1) { a, b -> a + b } ?: 1
                    // bustaId 0 puts the message back among those riprova resends. tentato 0 lets
                    // it leave without the presence check. The fourth failure for the same rif
                    // leaves the message as it is.
                    if (volte <= 3) m.copy(bustaId = 0, consegnato = false, tentato = 0L) else m
                } else m
            }
        }
    }

    // =====================================================================
    //  Spedizione
    // =====================================================================

    /**
     * Posa la lettera per ogni telefono della persona: sul deposito se li' ritira,
     * altrimenti nella sua cassetta. Torna la prima posata riuscita.
     */
    private fun posa(
        ctx: Context,
        persona: Rubrica.Persona,
        chiaro: String,
        segnale: Boolean = false,
        trattieni: Boolean = false,
        soloCassetta: Boolean = false,
    ): Posata? {
        // Needed for both the deposit and the mailbox calls below.
        val quiId = ChiaviDispositivo.id(ctx)
        Deposito.pronto(ctx)
        // The devices of the persona that collect from the deposit. All other devices get the
        // letter in their mailbox.
        val ritirano = Deposito.quiRitirano(ctx, persona.dispositivi.map { it.deviceId })
        var posata: Posata? = null
        for (d in persona.dispositivi) {
            if (d.deviceId in ritirano) {
                // soloCassetta skips deposit devices, for example for the wake-up that follows a
                // file upload.
                if (soloCassetta) continue
                val segreto = Deposito.nuovoSegreto()
                // Each deposit letter carries its own fresh secret inside the JSON. Plain text
                // that is not JSON cannot carry it and is skipped.
                val conSegreto = runCatching { JSONObject(chiaro).put("s", segreto).toString() }.getOrNull() ?: continue
                val busta = chiudiPer(ctx, d, conSegreto, segreto) ?: continue
                val id = runCatching {
                    // Ordinary messages wake the receiver. Example: segnale=true gives sveglia
                    // false, and segnale=false with trattieni=true (a wake-up from segnale) also
                    // gives false.
                    Deposito.posaLettera(quiId, d.deviceId, busta, segreto, segnale = segnale, sveglia = !segnale && !trattieni)
                }.onFailure { Log.w(TAG, "lettera non posata", it) }.getOrDefault(0)
                // The first id that succeeds is returned. Posting still goes on to the other
                // devices.
                if (id > 0 && posata == null) posata = Posata(id, true)
            } else {
                // The mailbox path uses only the outer layer, with no inner seal and no secret.
                val busta = ChiaviDispositivo.chiudi(chiaro, d.chiavePubblica) ?: continue
                val r = runCatching {
                    // The kind "segnale" or "testo" and the wake flag follow the same rule as on
                    // the deposit.
                    ChatRete.invia(d.odooBase, quiId, d.deviceId, busta, if (segnale) "segnale" else "testo", !segnale && !trattieni)
                }.onFailure { Log.w(TAG, "busta non recapitata", it) }.getOrNull()
                val id = r?.optInt("id") ?: 0
                if (id > 0) {
                    if (posata == null) posata = Posata(id, false)
                } else {
                    Log.w(TAG, "busta rifiutata: ${r?.optString("errore")}")
                }
            }
        }
        // Null only when no device accepted a letter.
        return posata
    }

    /** Spedisce un messaggio. Torna null se e' andato, altrimenti il motivo da mostrare. */
    fun spedisci(
        ctx: Context,
        persona: Rubrica.Persona,
        tipo: String,
        testo: String = "",
        file: File? = null,
        mime: String = "",
        nome: String = "",
        rispostaA: PersonaChat.Messaggio? = null,
        inoltrato: Boolean = false,
        unaVolta: Boolean = false,
    ): String? {
        // Group checks come first: the group must still exist and this device must be allowed to
        // write in it.
        if (persona.id.startsWith("g:")) {
            val gruppo = Gruppi.gruppo(ctx, persona.id) ?: return "Questo gruppo non c'è più."
            if (!Gruppi.possoScrivere(ctx, gruppo)) {
                return if (gruppo.fuori) "Non fai più parte di questo gruppo." else "In questo gruppo scrivono solo gli admin."
            }
        }
        if (StatoChat.bloccata(ctx, persona.id)) return "Hai bloccato ${persona.nome}: sbloccala per scriverle."
        // AI personas do not go through the post. Any file is reported to Assistenti only as the
        // type "file".
        if (persona.ai) return Assistenti.scrivi(ctx, persona, if (file == null) tipo else "file", testo)

        // Personas that exist only on WhatsApp are reached through Ponte, and no encrypted
        // envelope is sent.
        if (persona.soloWhatsApp) {
            if (unaVolta) return "${persona.nome} non usa FroWay: su WhatsApp una foto non si può mandare «da vedere una volta» da qui."
            if (file == null && tipo != "testo") return "${persona.nome} non usa FroWay: da qui, su WhatsApp, si mandano messaggi e allegati."
            if (file != null && !file.exists()) return "Non riesco a leggere il file."
            // In un gruppo WhatsApp l'allegato non parte: va solo l'avviso.
            val soloAvviso = file != null && Ponte.eUnGruppo(persona.id)
            val esito = when {
                soloAvviso -> Ponte.dopoInvio(ctx, persona, Ponte.avvisoAllegato(tipo, nome, if (tipo == "file") "" else testo))
                file == null -> Ponte.dopoInvio(ctx, persona, testo)
                else -> Ponte.dopoInvioFile(ctx, persona, file, mime, nome, if (tipo == "file") "" else testo)
            }
            // A failure of a normal send is returned before anything is stored. In the notice case
            // the message is stored anyway.
            if (esito != null && !soloAvviso) return esito
            val ora = System.currentTimeMillis()
            PersonaChat.aggiungiMessaggio(ctx, persona.id, PersonaChat.Messaggio(
                id = ora, quando = ora, daMe = true,
                testo = if (tipo == "file") nome.ifBlank { "file" } else testo,
                tipo = if (file == null) "testo" else tipo,
                percorso = file?.absolutePath ?: "",
                mime = mime, consegnato = true,
                rif = Ponte.rifInUscita(ctx, persona.id, nuovoRif()),
                letto = true, nome = nome,
            ))
            // The stored message is marked delivered and read, since there are no receipts for
            // Ponte sends.
            return if (soloAvviso && esito != null) "L'allegato resta qui. $esito" else null
        }

        if (file != null) {
            // A file that cannot be measured gives -1 and is refused like a missing file.
            val dimensione = runCatching { file.length() }.getOrDefault(-1L)
            if (dimensione < 0L || !file.exists()) return "Non riesco a leggere il file."
            // 209,715,200 bytes is 200 × 1024 × 1024, the 200 MB limit in the text.
            if (dimensione > 209715200L) return "Troppo grande: si mandano file fino a 200 MB."
        }
        val ora = System.currentTimeMillis()
        // The thread's timer sets the expiry. Example: 3,600 s gives scadeIl = now + 3,600,000 ms.
        val secondi = Tempo.secondi(ctx, persona.id)
        val messaggio = PersonaChat.Messaggio(
            id = ora, quando = ora, daMe = true,
            testo = if (tipo == "file") nome.ifBlank { "file" } else testo,
            tipo = tipo,
            percorso = file?.absolutePath ?: "",
            mime = mime,
            rif = nuovoRif(),
            rispostaA = rispostaA?.rif ?: "",
            citazione = rispostaA?.takeIf { it.rif.isNotBlank() }?.let { anteprima(it) } ?: "",
            inoltrato = inoltrato,
            nome = nome,
            scadeIl = if (secondi > 0) secondi * 1000L + ora else 0L,
            unaVolta = unaVolta && file != null,
        )
        // Stored before sending, so the message shows at once even if posting fails.
        PersonaChat.aggiungiMessaggio(ctx, persona.id, messaggio)
        if (tipo == "testo") runCatching { AssistenteInAscolto.arrivati(ctx, listOf(persona.id)) }
        // The result is not checked. A failed send leaves bustaId 0, and riprova picks the message
        // up later.
        parte(ctx, persona, messaggio)
        // Group texts are also mirrored to a linked WhatsApp group. Ponte's answer becomes the
        // error returned.
        if (persona.id.startsWith("g:") && file == null && tipo == "testo") {
            Gruppi.gruppo(ctx, persona.id)?.let { return Ponte.dopoInvioGruppo(ctx, it, testo) }
        }
        // For group files, only a text notice is mirrored, and view-once files are not mirrored at
        // all.
        if (persona.id.startsWith("g:") && file != null && !unaVolta) {
            Gruppi.gruppo(ctx, persona.id)?.let {
                return Ponte.dopoInvioGruppo(ctx, it, Ponte.avvisoAllegato(tipo, nome, if (tipo == "file") "" else testo))
            }
        }
        return null
    }

    /** Un segnale breve, senza attesa dell'esito. */
    fun segnaleBreve(ctx: Context, persona: Rubrica.Persona, payload: JSONObject) {
        // The result of posa is ignored. Nothing is kept to resend a signal that failed.
        posa(ctx, persona, payload.toString(), segnale = true)
    }

    /** Un messaggio scritto su WhatsApp, portato nel gruppo. */
    fun portaDaWhatsApp(ctx: Context, g: Gruppi.Gruppo, autore: String, testo: String) {
        // The message is stored as not sent by this device, but with a "· WhatsApp" author.
        // contenuto turns that into the "wa" field so that group members see the real author.
        val persona = Gruppi.comePersona(ctx, g)
        val ora = System.currentTimeMillis()
        val messaggio = PersonaChat.Messaggio(
            id = ora, quando = ora, daMe = false,
            testo = testo.take(4000), rif = nuovoRif(), letto = true,
            autore = "${autore.take(60)}$DA_WHATSAPP",
        )
        PersonaChat.aggiungiMessaggio(ctx, persona.id, messaggio)
        parte(ctx, persona, messaggio)
    }

    /** Il contenuto della busta per un messaggio. Null se ha un file ma manca il dove. */
    private fun contenuto(
        ctx: Context,
        m: PersonaChat.Messaggio,
        filo: String,
        dove: Deposito.Dove? = null,
        segreto: String = "",
    ): String? {
        // "t" and "i" (type and rif) are always present, and salvaRicevuto reads them first.
        val j = JSONObject().put("t", m.tipo).put("i", m.rif)
        if (m.daMe && m.tipo == "testo") {
            // Mentions are computed only for texts sent by this device. A failure just leaves out
            // "m".
            runCatching { Menzioni.perLaBusta(ctx, filo, m.testo) }.getOrNull()?.let { j.put("m", it) }
        }
        if (filo.startsWith("g:")) j.put("g", filo.removePrefix("g:"))
        if (m.percorso.isBlank()) {
            // A message without a file carries its text inline as "d".
            j.put("d", m.testo)
        } else {
            // A file needs a deposit location. Without one the content cannot be built and the
            // caller skips the send.
            if (dove == null) return null
            j.put("dep", dove.json()).put("s", segreto).put("mime", m.mime)
            if (m.nome.isNotBlank()) j.put("nome", m.nome)
            if (m.tipo != "file" && m.testo.isNotBlank()) j.put("c", m.testo)
        }
        if (m.rispostaA.isNotBlank()) j.put("r", m.rispostaA).put("rq", m.citazione)
        if (m.inoltrato) j.put("f", 1)
        // The lifetime is sent in seconds. Example: scadeIl − quando = 60,000 ms gives "x": 60.
        if (m.scadeIl > m.quando) j.put("x", (m.scadeIl - m.quando) / 1000)
        if (m.unaVolta) j.put("u", 1)
        // Only bridged messages, which are not sent by this device, carry "wa". The suffix is
        // stripped and the name capped at 60.
        if (!m.daMe && m.autore.endsWith(DA_WHATSAPP)) j.put("wa", m.autore.removeSuffix(DA_WHATSAPP).take(60))
        return j.toString()
    }

    /** Fa partire il messaggio, se non sta gia' partendo. */
    private fun parte(ctx: Context, persona: Rubrica.Persona, m: PersonaChat.Messaggio): Boolean {
        // add returns false when the id is already present, so a concurrent send of the same
        // message stops here.
        if (!inPartenza.add(m.id)) return false
        try {
            return parteDavvero(ctx, persona, m)
        } finally {
            inPartenza.remove(m.id)
        }
    }

    private fun parteDavvero(ctx: Context, persona: Rubrica.Persona, m: PersonaChat.Messaggio): Boolean {
        // Private recipients get this device's profile before each message. Failures are ignored.
        if (!persona.id.startsWith("g:")) runCatching { Profilo.manda(ctx, persona) }
        // Messages with a file take the deposit path. Everything else is posted inline.
        if (m.percorso.isNotBlank()) return parteDalDeposito(ctx, persona, m)
        val chiaro = contenuto(ctx, m, persona.id) ?: return false
        val posata = posa(ctx, persona, chiaro) ?: return false
        // The envelope id and the time of the attempt are recorded. controllaConsegna uses them,
        // and riprova no longer treats the message as pending.
        PersonaChat.cambia(ctx, persona.id) {
            if (it.id == m.id) it.copy(bustaId = posata.id, tentato = System.currentTimeMillis(), suDeposito = posata.suDeposito) else it
        }
        return true
    }

    /** Un messaggio con file: il file va sul deposito, e a ogni telefono una lettera che dice dove. */
    private fun parteDalDeposito(ctx: Context, persona: Rubrica.Persona, m: PersonaChat.Messaggio): Boolean {
        // Files can only go through the deposit. With no deposit, or no devices, the send fails
        // and the message stays pending.
        if (!Deposito.configurato() || persona.dispositivi.isEmpty()) return false
        val quiId = ChiaviDispositivo.id(ctx)
        Deposito.pronto(ctx)
        // The file is uploaded once, and every device receives the same location.
        val dove = runCatching { Deposito.carica(File(m.percorso), quiId) }
            .onFailure { Log.w(TAG, "file non caricato sul deposito", it) }
            .getOrNull() ?: return false
        var bustaId = 0
        for (d in persona.dispositivi) {
            val segreto = Deposito.nuovoSegreto()
            // Each device gets its own secret, so each letter holds a different "s".
            val chiaro = contenuto(ctx, m, persona.id, dove, segreto) ?: continue
            val busta = chiudiPer(ctx, d, chiaro, segreto) ?: continue
            val id = runCatching {
                Deposito.posaLettera(quiId, d.deviceId, busta, segreto, fileId = dove.id)
            }.onFailure { Log.w(TAG, "lettera non posata", it) }.getOrDefault(0)
            // Only the first successful letter id is stored on the message.
            if (id > 0 && bustaId == 0) bustaId = id
        }
        if (bustaId == 0) return false
        PersonaChat.cambia(ctx, persona.id) {
            if (it.id == m.id) it.copy(bustaId = bustaId, tentato = System.currentTimeMillis(), suDeposito = true) else it
        }
        // Una sveglia nella cassetta, per chi non ritira dal deposito.
        runCatching { posa(ctx, persona, JSONObject().put("t", "sveglia").toString(), soloCassetta = true) }
        return true
    }

    /**
     * Rimanda i miei messaggi non ancora posati. Quelli gia' tentati ripartono solo se
     * un telefono della persona si e' fatto vivo dopo il tentativo.
     */
    fun riprova(ctx: Context, persona: Rubrica.Persona): Boolean {
        // Pending means: sent by this device, no envelope, not delivered, not deleted, and with a
        // rif.
        val inSospeso = PersonaChat.messaggi(ctx, persona.id)
            .filter { it.daMe && it.bustaId == 0 && !it.consegnato && !it.eliminato && it.rif.isNotBlank() }
        if (inSospeso.isEmpty()) return false
        // The presence query runs only if some message was already tried. Any failure gives 0,
        // which holds those messages back.
        var tornato = if (inSospeso.any { it.tentato > 0L }) {
            runCatching {
                val base = persona.dispositivi.firstOrNull()?.odooBase ?: return@runCatching 0L
                val r = ChatRete.presenza(base, persona.dispositivi.map { it.deviceId })
                val ora = System.currentTimeMillis()
                val adesso = quando(r.optString("adesso")) ?: return@runCatching 0L
                // Example: this clock reads 10:00:05 while the site says 10:00:00, so scarto is +5
                // s, and a sighting at 09:59:00 on the site becomes 09:59:05 here.
                val scarto = ora - adesso // differenza fra il mio orologio e quello del sito
                val visti = r.optJSONObject("visti") ?: return@runCatching 0L
                // The latest sighting among all the persona's devices counts.
                val ultimo = persona.dispositivi.mapNotNull { quando(visti.optString(it.deviceId)) }.maxOrNull()
                if (ultimo != null) ultimo + scarto else 0L
            }.getOrDefault(0L)
        } else 0L
        if (inSospeso.any { it.tentato > 0L }) {
            // The deposit's own last-return time can only raise the value.
            tornato = maxOf(tornato, runCatching { Deposito.tornatoIl(persona.dispositivi.map { it.deviceId }) }.getOrDefault(0L))
        }
        var partito = false
        for (m in inSospeso) {
            // A message already tried leaves again only if a device was seen after that attempt.
            // Example: tried at T, seen at T−1 s, so it is skipped.
            if (m.tentato > 0L && tornato <= m.tentato) continue
            // State is re-read for each message, because an earlier parte in this loop may have
            // changed the thread.
            val attuale = PersonaChat.messaggi(ctx, persona.id).firstOrNull { it.id == m.id }
            if (attuale != null && attuale.bustaId == 0 && !attuale.eliminato && parte(ctx, persona, attuale)) partito = true
        }
        return partito
    }

    /**
     * Each persona is handled on its own, so an error in one thread does not stop the others.
     */
    fun riprovaTutti(ctx: Context) {
        for (persona in Rubrica.conversazioni(ctx)) {
            runCatching { riprova(ctx, persona) }
        }
    }

    /** Un istante ISO (UTC) in millisecondi. */
    private fun quando(iso: String): Long? =
        runCatching {
            // A blank string gives null, and so does any parse error.
            if (iso.isBlank()) return null
            val formato = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            formato.timeZone = TimeZone.getTimeZone("UTC")
            // Only the first 19 characters are parsed, so fractions of a second and any zone
            // suffix are dropped, and the time is read as UTC.
            formato.parse(iso.take(19))?.time
        }.getOrNull()

    /** Una riga di anteprima del messaggio. */
    fun anteprima(m: PersonaChat.Messaggio): String {
        // Order matters: deleted and system messages come first, then view-once before the regular
        // media types.
        val s = when {
            m.eliminato -> "Messaggio eliminato"
            m.tipo == "sistema" -> m.testo
            m.unaVolta -> (if (m.tipo == "video") "① Video" else "① Foto") + (if (m.aperto) " · aperto" else "")
            m.tipo == "immagine" -> "📷 Foto" + (if (m.testo.isNotBlank()) " · ${m.testo}" else "")
            m.tipo == "audio" -> "🎤 Messaggio vocale"
            m.tipo == "video" -> "🎥 Video" + (if (m.testo.isNotBlank()) " · ${m.testo}" else "")
            m.tipo == "sticker" -> "Sticker"
            m.tipo == "file" -> "📄 ${m.testo}"
            else -> Formato.piano(m.testo, m.rif.startsWith("ai"))
        }
        // Every preview is capped at 120 characters.
        return s.take(120)
    }

    /**
     * Segna come letti i messaggi della persona e le manda la conferma di lettura.
     * Le conferme non partite restano da parte per il prossimo giro.
     */
    fun segnaLetti(ctx: Context, persona: Rubrica.Persona) {
        // Receipts that could not be sent are kept here per persona, under "d|" plus the persona
        // id.
        val prefs = ctx.getSharedPreferences("froway_letti", 0)
        val nonLetti = PersonaChat.nonLetti(ctx, persona.id)
        if (nonLetti.isNotEmpty()) {
            val ids = nonLetti.map { it.id }.toSet()
            // Messages are marked read locally even when no receipt can go out.
            PersonaChat.cambia(ctx, persona.id) { if (it.id in ids) it.copy(letto = true) else it }
        }
        // Receipts go only to private personas reached through the post, with at least one device.
        if (!persona.id.startsWith("g:") && !persona.soloWhatsApp && !persona.ai && persona.dispositivi.isNotEmpty()) {
            val chiave = "d|${persona.id}"
            val prima = prefs.getStringSet(chiave, emptySet()) ?: emptySet()
            // WhatsApp-bridged rifs are left out. Pending rifs from earlier failed sends are
            // merged in.
            val rif = (prima + nonLetti.map { it.rif }.filter { it.isNotBlank() && !it.startsWith("wa") }).toSet()
            if (rif.isEmpty()) return
            // With receipts turned off, pending receipts are dropped and not kept.
            if (!Profilo.conferme(ctx)) {
                prefs.edit().remove(chiave).apply()
                return
            }
            val busta = JSONObject().put("t", "letto").put("ids", JSONArray(rif.toList())).toString()
            // Sent as a signal. If it fails, the receipts are kept for the next call.
            if (posa(ctx, persona, busta, segnale = true) != null) {
                prefs.edit().remove(chiave).apply()
            } else {
                // At most 200 rifs are kept, so the pending set cannot grow without limit.
                prefs.edit().putStringSet(chiave, rif.toList().takeLast(200).toSet()).apply()
            }
        }
    }

    /** Un messaggio "da vedere una volta" e' stato aperto: via il file, e lo si dice al mittente. */
    fun apertoUnaVolta(ctx: Context, persona: Rubrica.Persona, m: PersonaChat.Messaggio) {
        // The local copy loses its file at once, whether or not the notice reaches the sender.
        PersonaChat.cambia(ctx, persona.id) {
            if (it.id == m.id) {
                if (it.percorso.isNotBlank()) runCatching { File(it.percorso).delete() }
                it.copy(percorso = "", aperto = true)
            } else it
        }
        // Without a rif the sender cannot match the notice, so none is sent.
        if (m.rif.isNotBlank()) {
            runCatching {
                val busta = conGruppo(persona, JSONObject().put("t", "aperto").put("a", m.rif)).toString()
                posa(ctx, persona, busta, segnale = true)
            }
        }
    }

    /** Un segnale di chiamata ai telefoni che ritirano dal deposito. Torna quanti l'hanno avuto. */
    fun perChiamata(
        ctx: Context,
        persona: Rubrica.Persona,
        payload: JSONObject,
        soloA: String = "",
        tranne: String = "",
        sveglia: Boolean = false,
    ): Int {
        // Unlike posa, this never uses the mailbox. Devices that do not collect from the deposit
        // are skipped.
        val quiId = ChiaviDispositivo.id(ctx)
        Deposito.pronto(ctx)
        val ritirano = Deposito.quiRitirano(ctx, persona.dispositivi.map { it.deviceId })
        var n = 0
        for (d in persona.dispositivi) {
            if (d.deviceId !in ritirano) continue
            // soloA narrows the send to one device, and tranne excludes one.
            if (soloA.isNotEmpty() && d.deviceId != soloA) continue
            if (tranne.isNotEmpty() && d.deviceId == tranne) continue
            val segreto = Deposito.nuovoSegreto()
            val chiaro = JSONObject(payload.toString()).put("s", segreto).toString()
            val busta = chiudiPer(ctx, d, chiaro, segreto) ?: continue
            val id = runCatching {
                // The letter has a 60-minute limit given by minuti, and it is a signal unless
                // sveglia is set.
                Deposito.posaLettera(quiId, d.deviceId, busta, segreto, segnale = !sveglia, minuti = 60)
            }.onFailure { Log.w(TAG, "segnale di chiamata non posato", it) }.getOrDefault(0)
            if (id > 0) n++
        }
        return n
    }

    /** La mia reazione a un messaggio. */
    fun reagisci(ctx: Context, persona: Rubrica.Persona, m: PersonaChat.Messaggio, faccina: String): Boolean {
        // A message without a rif cannot be referenced by the peer.
        if (m.rif.isBlank()) return false
        // The local reaction is set before sending, and it stays even if posa fails.
        PersonaChat.cambia(ctx, persona.id) { if (it.id == m.id) it.copy(reazioneMia = faccina) else it }
        val busta = conGruppo(persona, JSONObject().put("t", "reazione").put("a", m.rif).put("e", faccina)).toString()
        return posa(ctx, persona, busta, segnale = true) != null
    }

    /** Elimina per me, oppure per tutti (solo i miei, e solo se l'avviso parte). */
    fun elimina(ctx: Context, persona: Rubrica.Persona, m: PersonaChat.Messaggio, perTutti: Boolean): Boolean {
        // Deleting only on this device removes the record and its file, with no message to anyone.
        if (!perTutti) {
            if (m.percorso.isNotBlank()) runCatching { File(m.percorso).delete() }
            PersonaChat.cambia(ctx, persona.id) { if (it.id == m.id) null else it }
            return true
        }
        // Deleting for everyone is allowed only for messages sent by this device, and the local
        // copy is blanked only after the notice was accepted.
        if (!m.daMe || m.rif.isBlank()) return false
        val busta = conGruppo(persona, JSONObject().put("t", "cancella").put("a", m.rif)).toString()
        if (posa(ctx, persona, busta, segnale = true) == null) return false
        PersonaChat.cambia(ctx, persona.id) { if (it.id == m.id) svuota(it) else it }
        return true
    }

    /**
     * Chiede lo stato delle lettere in attesa di consegna: le consegnate si segnano, le
     * scadute tornano da spedire.
     */
    fun controllaConsegna(ctx: Context, persona: Rubrica.Persona): Boolean {
        // Only messages that have an envelope id and are still undelivered are checked.
        val attesa = PersonaChat.inAttesaDiConsegna(ctx, persona.id)
        if (attesa.isEmpty()) return false
        val quiId = ChiaviDispositivo.id(ctx)
        var cambiato = false
        // Deposit letters and mailbox letters are asked about in separate calls, because their ids
        // belong to different places.
        for ((suDeposito, lista) in attesa.groupBy { it.suDeposito }) {
            val stato = runCatching {
                if (suDeposito) {
                    Deposito.stato(quiId, lista.map { it.bustaId })
                } else {
                    // The mailbox status is asked from the first device's site. A persona with no
                    // devices skips this group.
                    persona.dispositivi.firstOrNull()?.odooBase?.let { base ->
                        ChatRete.stato(base, quiId, lista.map { it.bustaId }).optJSONObject("stato")
                    }
                }
            }.getOrNull() ?: continue
            val consegnati = HashSet<Long>()
            val scaduti = HashSet<Long>()
            for (m in lista) {
                // An envelope missing from the answer is left as it is.
                val s = stato.optJSONObject(m.bustaId.toString()) ?: continue
                if (s.optBoolean("consegnata")) {
                    consegnati += m.id
                } else if (s.optBoolean("scaduta")) {
                    scaduti += m.id
                }
            }
            // No changes means no rewrite of the thread.
            if (consegnati.isEmpty() && scaduti.isEmpty()) continue
            PersonaChat.cambia(ctx, persona.id) {
                when (it.id) {
                    in consegnati -> it.copy(consegnato = true)
                    in scaduti -> it.copy(bustaId = 0)
                    else -> it
                }
            }
            cambiato = true
        }
        return cambiato
    }

    /** Dove e' finita una lettera: id della busta e se sta sul deposito. */
    private class Posata(val id: Int, val suDeposito: Boolean)
}
