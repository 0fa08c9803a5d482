/*
 * Keeps your own profile (name, info, photo) and the privacy choices in one private preferences
 * file, and stores other people's profiles under keys prefixed "n|", "i|", "v|" and "m|" plus
 * their id, with photos under "profili" in app storage. Every edit to your profile sets the
 * version to the current time. manda compares a signature of version plus visibility rights with
 * the last one stored for that person, so a resend also happens when only a visibility rule
 * changes. giro walks the address book and calls manda for at most PER_GIRO people, and arriva
 * stores what others send, after checking its version and photo.
 */
package eu.taldevo.froway

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import eu.taldevo.accesso.Forziere
import eu.taldevo.chat.PersonaChat
import java.io.File
import org.json.JSONObject

/**
 * IL PROFILO: nome, info e foto.
 *
 * Non sta su nessun server: parte da questo telefono verso le persone
 * con cui ti scrivi.
 *
 * QUEL CHE SI VEDE: per ogni cosa (foto, info) SCEGLI tu chi la vede —
 * TUTTI, I MIEI CONTATTI, NESSUNO. "I miei contatti" esclude gli
 * sconosciuti.
 *
 * LA FIRMA: il profilo si manda solo se ciò che chi lo riceve VEDE è
 * cambiato — quindi anche se cambia chi vede cosa, non solo se cambi
 * nome, info e foto.
 */
object Profilo {
    /**
     * Also holds other people's profiles and the signatures last sent to each person, so svuota
     * clears all of them together.
     */
    private const val PREF = "froway_profilo"

    /** Quante persone al massimo per ogni giro. */
    private const val PER_GIRO = 12

    /** Lato della propria foto, passato a Media.fotoProfilo. */
    private const val LATO = 360

    /** Peso della propria foto, passato a Media.fotoProfilo. */
    private const val PESO_FOTO = 30_000

    // Chi può vedere cosa.
    const val TUTTI = 0
    /**
     * Any stored value other than CONTATTI or NESSUNO is treated as TUTTI by puoVedere and
     * nomeRegola.
     */
    const val CONTATTI = 1
    const val NESSUNO = 2

    /** Lunghezze massime del nome e delle info. */
    const val NOME_MAX = 25
    const val INFO_MAX = 139

    /**
     * Each call reopens the same private preferences file.
     */
    private fun p(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * Il NOME scelto da te nel profilo. Finché non l'hai scelto, quello
     * dell'account.
     */
    fun nome(ctx: Context): String {
        // Null only while imposta has never run. After a save, even an empty stored name is
        // returned as it is and the account name is not used.
        val nostro = p(ctx).getString("nome", null)
        if (nostro != null) return nostro
        // Nome mai scelto: prendiamo quello dell'account.
        return (Forziere(ctx).nome?.trim().orEmpty()).take(NOME_MAX)
    }

    /** Le info del profilo, vuote se non ci sono. */
    fun info(ctx: Context): String =
        p(ctx).getString("info", "") ?: ""

    /**
     * The folder is created on every call, so callers never find it missing.
     */
    private fun cartella(ctx: Context): File =
        File(ctx.filesDir, "profili").apply { mkdirs() }

    /** Il file della tua foto. */
    private fun fileMio(ctx: Context) = File(cartella(ctx), "io.jpg")

    /** L'URI della tua foto, vuoto se non l'hai messa. */
    fun fotoMia(ctx: Context): String =
        fileMio(ctx).let { if (it.exists()) Uri.fromFile(it).toString() else "" }

    /** Versione del profilo: cambia a ogni modifica. */
    private fun versione(ctx: Context) = p(ctx).getLong("versione", 1)

    /**
     * The version becomes the current time in milliseconds, so every signature from firma changes
     * and giro resends to everyone.
     */
    private fun cambiato(ctx: Context) {
        p(ctx).edit().putLong("versione", System.currentTimeMillis()).apply()
    }

    /** Salva il NOME scelto e le info, tagliati alle lunghezze massime. */
    fun imposta(ctx: Context, nome: String, info: String) {
        // The name is trimmed before it is cut: "  Anna  " is stored as "Anna". Without trimming,
        // the spaces would count toward NOME_MAX.
        p(ctx).edit()
            .putString("nome", nome.trim().take(NOME_MAX))
            .putString("info", info.trim().take(INFO_MAX))
            .apply()
        // The version changes even when the name and info are the same as before, so the profile
        // is sent again.
        cambiato(ctx)
    }

    /** Mette la tua foto. false se non si legge o non si salva. */
    fun impostaFoto(ctx: Context, uri: Uri): Boolean {
        // Null from Media.fotoProfilo means the image could not be read or prepared, and the old
        // photo stays.
        val bytes = Media.fotoProfilo(ctx, uri, LATO, PESO_FOTO) ?: return false
        return try {
            fileMio(ctx).writeBytes(bytes)
            cambiato(ctx)
            true
        } catch (e: Throwable) { false }
    }

    /**
     * A missing file makes delete do nothing, but the version still changes, so the absence of a
     * photo is sent on.
     */
    fun togliFoto(ctx: Context) {
        fileMio(ctx).delete()
        cambiato(ctx)
    }

    // —— Quel che si vede ——

    /** Chi vede ciò: "foto" oppure "info". */
    fun chiVede(ctx: Context, cosa: String) = p(ctx).getInt("vede_$cosa", TUTTI)

    /**
     * This does not change the version, but firma includes puoVedere, so the next giro still
     * resends to those whose access changed.
     */
    fun impostaChiVede(ctx: Context, cosa: String, chi: Int) {
        p(ctx).edit().putInt("vede_$cosa", chi).apply()
    }

    /** Le CONFERME DI LETTURA: accese se non le hai mai toccate. */
    fun conferme(ctx: Context) = p(ctx).getBoolean("conferme", true)
    fun impostaConferme(ctx: Context, accese: Boolean) {
        p(ctx).edit().putBoolean("conferme", accese).apply()
    }

    /** Chi può MANDARTI MESSAGGI. */
    fun chiMiScrive(ctx: Context) = p(ctx).getInt("scrive", TUTTI)
    fun impostaChiMiScrive(ctx: Context, chi: Int) {
        p(ctx).edit().putInt("scrive", chi).apply()
    }

    /** Chi può METTERTI IN UN GRUPPO. */
    fun chiMiAggiunge(ctx: Context) = p(ctx).getInt("gruppi", TUTTI)
    fun impostaChiMiAggiunge(ctx: Context, chi: Int) {
        p(ctx).edit().putInt("gruppi", chi).apply()
    }

    /** SILENZIA SCONOSCIUTI. */
    fun silenziaSconosciuti(ctx: Context) = p(ctx).getBoolean("zitti_sconosciuti", false)
    fun impostaSilenziaSconosciuti(ctx: Context, si: Boolean) {
        p(ctx).edit().putBoolean("zitti_sconosciuti", si).apply()
    }

    /** PROTEGGI IP DELLE CHIAMATE. */
    fun proteggiIp(ctx: Context) = p(ctx).getBoolean("proteggi_ip", false)
    fun impostaProteggiIp(ctx: Context, si: Boolean) {
        p(ctx).edit().putBoolean("proteggi_ip", si).apply()
    }

    /**
     * Gives the label for a rule code.
     */
    fun nomeRegola(chi: Int) = when (chi) {
        CONTATTI -> "I miei contatti"
        NESSUNO -> "Nessuno"
        else -> "Tutti"
    }

    /** Se questa persona vede la foto (o le info) DI TE, secondo la regola
     *  scelta. Per "I miei contatti" basta che non sia uno sconosciuto. */
    private fun puoVedere(ctx: Context, cosa: String, persona: Rubrica.Persona): Boolean =
        when (chiVede(ctx, cosa)) {
            // CONTATTI only checks that the person is not marked as a stranger.
            NESSUNO -> false
            CONTATTI -> !persona.sconosciuto
            else -> true
        }

    // —— I profili degli altri ——

    /** Il NOME che questa persona ha scelto per sé. Vuoto se non te l'ha
     *  mandato. */
    fun nomeDi(ctx: Context, id: String): String =
        p(ctx).getString("n|$id", "") ?: ""

    /** Le info scelte da questa persona su di sé. */
    fun infoDi(ctx: Context, id: String): String =
        p(ctx).getString("i|$id", "") ?: ""

    /** Dove sta la foto di questa persona. Il nome del file viene SOLO dalle
     *  cifre del suo id. */
    private fun fileDi(ctx: Context, id: String): File =
        File(cartella(ctx), id.filter { it.isDigit() } + ".jpg")

    /** L'URI della foto, vuoto se non ce l'ha. */
    fun fotoDi(ctx: Context, id: String): String {
        // Same check as arriva, so only ids that could have saved a photo lead to a file.
        if (id.isEmpty() || id.any { !it.isDigit() }) return ""
        val f = fileDi(ctx, id)
        return if (f.exists()) Uri.fromFile(f).toString() else ""
    }

    /** Arriva il profilo di qualcuno. Sovrascrive SOLO se non è più vecchio
     *  di quello che abbiamo; un id che non è fatto di sole cifre si scarta. */
    fun arriva(ctx: Context, id: String, j: JSONObject) {
        // fileDi keeps only the digits, so this check stops two different ids from sharing one
        // photo file.
        if (id.isEmpty() || id.any { !it.isDigit() }) return
        val v = j.optLong("v")
        // An equal version is accepted and rewritten. A missing "v" reads as 0 and is accepted
        // only while nothing newer is stored.
        if (v < p(ctx).getLong("v|$id", 0)) return // è vecchio: ne abbiamo uno più recente
        p(ctx).edit()
            .putLong("v|$id", v)
            .putString("n|$id", pulito(j.optString("n"), NOME_MAX))
            .putString("i|$id", pulito(j.optString("info"), INFO_MAX))
            .apply()

        // A sender who cannot see... rather, a sender who does not let us see the photo leaves out
        // "foto" entirely (see manda), which reads as blank here and removes our copy.
        val b64 = j.optString("foto")
        val f = fileDi(ctx, id)
        if (b64.isBlank()) {
            f.delete() // ha tolto la foto, o non la possiamo vedere
            return
        }
        try {
            // Niente Base64 gigante in RAM.
            if (b64.length > PESO_FOTO * 2) return
            val bytes = Base64.decode(b64, Base64.NO_WRAP)
            // Only the header is read here. If decoding fails, outWidth and outHeight stay
            // negative and fail the range check below.
            val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opt)
            // Niente foto che non sono foto, e niente dimensioni assurde.
            if (opt.outWidth !in 16..1024 || opt.outHeight !in 16..1024) return
            f.writeBytes(bytes)
        } catch (_: Throwable) { /* una foto che non si legge si ignora */ }
    }

    /** Toglie i caratteri di controllo e taglia alla lunghezza data. */
    private fun pulito(testo: String, quanto: Int): String =
        testo.replace(Regex("[\\p{Cntrl}]"), " ").trim().take(quanto)

    /** Come oggi vedi questa persona: versione + diritti di vedere. Il
     *  profilo si rimanda quando questa cambia. */
    private fun firma(ctx: Context, persona: Rubrica.Persona): String =
        "${versione(ctx)}|${puoVedere(ctx, "foto", persona)}|${puoVedere(ctx, "info", persona)}"

    /** Chi può ricevere il profilo: nessun gruppo (non si salva nulla, e non conta mai come
     *  mandato), qualcuno a cui scrivere, e non bloccato. */
    private fun daServire(ctx: Context, persona: Rubrica.Persona) =
        !persona.id.startsWith("g:") && persona.dispositivi.isNotEmpty() && !StatoChat.bloccata(ctx, persona.id)

    /** Gli manda il profilo SE il modo in cui ti vede è cambiato dall'ultima
     *  volta. Foto e info arrivano solo a chi le può vedere.
     *  true = fatto, o non serve; false = riprovaci. */
    fun manda(ctx: Context, persona: Rubrica.Persona): Boolean {
        if (!daServire(ctx, persona)) return true
        val firma = firma(ctx, persona)
        // The "m|" key holds the last signature this person received. A match means nothing new to
        // send.
        if (p(ctx).getString("m|${persona.id}", "") == firma) return true // ha già questo profilo

        // The name is always included, whatever the visibility rules. Only info and photo depend
        // on them.
        val oggetto = JSONObject().put("t", "profilo").put("v", versione(ctx)).put("n", nome(ctx))
        if (puoVedere(ctx, "info", persona)) oggetto.put("info", info(ctx)) // omesse = le info non le può vedere
        if (puoVedere(ctx, "foto", persona)) {
            val f = fileMio(ctx)
            // With no photo file, "foto" is left out, and arriva on the other side deletes its
            // copy.
            if (f.exists()) oggetto.put("foto", Base64.encodeToString(f.readBytes(), Base64.NO_WRAP))
        }
        // The signature is saved only after a successful send, so a failure leaves it unmatched
        // and giro retries it.
        if (!Posta.segnale(ctx, persona, oggetto)) return false
        p(ctx).edit().putString("m|${persona.id}", firma).apply()
        return true
    }

    /** Manda il profilo a chi non ha l'ultimo, al massimo PER_GIRO persone
     *  per volta. Gli sconosciuti solo se c'è già una chat con loro. */
    fun giro(ctx: Context) {
        // Counts attempts, not successes: a failed manda still uses one of the PER_GIRO places.
        var mandati = 0
        // Duplicates between the two lists are skipped after their first send, because the
        // signatures then match.
        for (persona in Rubrica.persone(ctx) + Rubrica.altri(ctx)) {
            if (mandati >= PER_GIRO) return // gli altri aspetteranno il prossimo giro
            // Checked before counting, so up-to-date people do not use up places. With 30 pending,
            // the first giro handles 12 and the next ones handle the rest.
            if (p(ctx).getString("m|${persona.id}", "") == firma(ctx, persona)) continue
            // A stranger with no chat history is skipped and is not counted.
            if (persona.sconosciuto && PersonaChat.messaggi(ctx, persona.id).isEmpty()) continue
            if (daServire(ctx, persona)) {
                try { manda(ctx, persona) } catch (_: Throwable) {}
                mandati++
            }
        }
    }

    /**
     * Removes your profile, the visibility rules, other people's profiles and the sent signatures,
     * then every file in the photo folder.
     */
    fun svuota(ctx: Context) {
        p(ctx).edit().clear().apply()
        try { cartella(ctx).listFiles()?.forEach { it.delete() } } catch (_: Throwable) {}
    }
}
