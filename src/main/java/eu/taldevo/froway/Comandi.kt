/*
 * Reads slash commands typed as group messages and runs them on a group loaded through Gruppi.
 * esegui splits the text into a command word and an argument, reads the caller's admin and
 * moderator flags once, then picks a branch by the command word. Branches that act on a member
 * first pass the local checks servePermesso and suSemplice, then call Gruppi to change the group.
 * trova turns a typed name or number into a member, and disponibili filters ELENCO for the /aiuto
 * listing. Each branch ends in a reply text for the writer.
 */
package eu.taldevo.froway

import android.content.Context

/** Comandi del gruppo. Si scrivono come un messaggio, ma il telefono li legge e li esegue. */
object Comandi {

    /** Un comando: nome, come si usa, cosa fa e chi può usarlo ("tutti", "moderatori", "admin") */
    class Comando(val nome: String, val uso: String, val cosa: String, val chi: String)

    /**
     * Only the /aiuto listing reads this list. esegui matches command words on its own, so aliases
     * like "help", "ban" or "muto" work without an entry here, and a new entry does nothing until
     * esegui gets a branch for it.
     */
    val ELENCO = listOf(
        Comando("aiuto", "/aiuto", "I comandi che puoi usare qui", "tutti"),
        Comando("regole", "/regole [testo]", "Le regole del gruppo; col testo le cambi", "tutti"),
        Comando("chi", "/chi", "Chi c'è: admin, moderatori, silenziati, banditi", "tutti"),
        Comando("nome", "/nome Nuovo nome", "Cambia il nome del gruppo", "tutti"),
        Comando("togli", "/togli @nome", "Toglie qualcuno dal gruppo", "moderatori"),
        Comando("banna", "/banna @nome", "Lo toglie e non può tornare", "moderatori"),
        Comando("sbanna", "/sbanna @nome", "Toglie il ban", "moderatori"),
        Comando("silenzia", "/silenzia @nome [minuti]", "Non può scrivere per un po' (60 minuti di serie)", "moderatori"),
        Comando("parla", "/parla @nome", "Gli ridai la parola", "moderatori"),
        Comando("moderatore", "/moderatore @nome", "Lo nomini moderatore", "admin"),
        Comando("nonmoderatore", "/nonmoderatore @nome", "Non è più moderatore", "admin"),
        Comando("admin", "/admin @nome", "Lo nomini admin", "admin"),
        Comando("soloadmin", "/soloadmin sì|no", "Scrivono solo gli admin, oppure tutti", "admin"),
        Comando("esci", "/esci", "Esci dal gruppo", "tutti"),
    )

    /** /comandi che questo utente (admin/moderatore?) può usare */
    fun disponibili(ctx: Context, g: Gruppi.Gruppo): List<Comando> {
        /**
         * An entry is kept if it is for everyone or the caller holds the matching flag. An entry
         * whose "chi" is not one of the three values is never listed.
         */
        val admin = Gruppi.sonoAdmin(ctx, g)
        val modo = Gruppi.sonoModeratore(ctx, g)
        return ELENCO.filter {
            it.chi == "tutti" ||
                (it.chi == "moderatori" && modo) || (it.chi == "admin" && admin)
        }
    }

    /** è un comando? */
    fun isComando(testo: String): Boolean = Regex("^/[a-zA-Zàèéìòù]{2,20}(\\s|$)").containsMatchIn(testo.trim())

    /**
     * Esegue [testo] per il gruppo. Ritorna il messaggio da mostrare a chi l'ha scritto
     * (un aiuto, una conferma, o il perché non si può).
     */
    fun esegui(ctx: Context, idGruppo: String, testo: String): String {
        // A missing group, or one the caller has left, stops here before any parsing.
        val g = Gruppi.gruppo(ctx, idGruppo) ?: return "Non trovo il gruppo."
        if (g.fuori) return "Non sei più nel gruppo."
        val riga = testo.trim().removePrefix("/")
        // Example: "/Non-Moderatore @Anna" gives riga "Non-Moderatore @Anna", comando
        // "nonmoderatore" and arg "@Anna". Lowercasing and removing hyphens let casing and hyphen
        // variants reach the same branch.
        val comando = riga.substringBefore(' ').lowercase().replace("-", "")
        // With no space there is no argument, so arg becomes empty instead of repeating the
        // command word.
        val arg = riga.substringAfter(' ', "").trim()
        val sonoAdmin = Gruppi.sonoAdmin(ctx, g)
        val sonoModo = Gruppi.sonoModeratore(ctx, g)

        // Only the first word of arg is searched, so "/togli @Mario Rossi" looks up "@Mario". This
        // is also what lets /silenzia read its second word as minutes.
        fun chi(): Gruppi.Membro? {
            val primo = arg.substringBefore(' ')
            return trova(ctx, g, primo.ifBlank { arg })
        }

        /** null = può; altrimenti il perché no */
        fun servePermesso(ruolo: String): String? {
            if (ruolo == "admin" && !sonoAdmin) return "Questo comando è per gli admin."
            if (ruolo == "moderatori" && !sonoModo) return "Questo comando è per i moderatori e gli admin."
            return null
        }

        /** un comando che agisce su un membro: controlla se si può, se esiste, se non sono io */
        fun suSemplice(chi: Gruppi.Membro?): String? {
            // The checks run in order: not found, creator, moderator acting on a non-simple
            // member, then self. The first one that fails gives the reply.
            if (chi == null) return "Non trovo «$arg» nel gruppo. Scrivi @ e il nome come lo vedi, o il numero."
            if (chi.numero == g.creatore) return "Chi ha creato il gruppo non si tocca."
            if (!sonoAdmin && !chi.semplice) return "Un moderatore agisce solo sui membri semplici."
            // The caller's own number, reduced to digits, is compared with the target's id.
            val io = Rubrica.mioNumero(ctx).filter { it.isDigit() }
            if (chi.id == io) return "Su te stesso no."
            return null
        }
        // Branches that fail a check use a non-local return, so esegui exits at once with that
        // message and skips the rest of the branch.
        return when (comando) {
            "aiuto", "help", "comandi" ->
                "Comandi:\n" + disponibili(ctx, g).joinToString("\n") { "${it.uso} — ${it.cosa}" }

            "regole" -> {
                // Without text the rules are shown. With text they are replaced, cut to 1500
                // characters, but only if possoModificare allows it.
                if (arg.isBlank()) g.regole.ifBlank { "Il gruppo non ha ancora regole scritte." }
                else {
                    if (!Gruppi.possoModificare(ctx, g)) "Le regole le cambiano solo gli admin."
                    else {
                        val nuovo = g.copy(regole = arg.take(1500))
                        Gruppi.cambia(ctx, g, nuovo, "Hai cambiato le regole del gruppo")
                        "Regole salvate."
                    }
                }
            }

            "nome" -> when {
                arg.isBlank() -> "Scrivi il nome nuovo dopo /nome."
                !Gruppi.possoModificare(ctx, g) -> "Il nome lo cambiano solo gli admin."
                else -> {
                    // The name is cut to 60 characters, and the confirmation uses the same cut
                    // text.
                    val nuovo = g.copy(nome = arg.take(60))
                    Gruppi.cambia(ctx, g, nuovo, "Hai cambiato il nome in «${arg.take(60)}»")
                    "Fatto."
                }
            }

            "chi" -> {
                // Admins come first, then moderators, and the rest after them. The sort is stable,
                // so members with the same role keep their stored order.
                val elenco = g.membri.sortedWith(compareByDescending<Gruppi.Membro> { it.admin }.thenByDescending { it.moderatore })
                    .joinToString("\n") { m ->
                        val nome = Gruppi.nomeDi(ctx, m.numero).ifBlank { Lingua.t("Tu") }
                        val ruolo = when {
                            m.admin -> " · admin"
                            m.moderatore -> " · moderatore"
                            else -> ""
                        }
                        val muto = if (g.silenziato(m.numero)) " · silenziato" else ""
                        "$nome$ruolo$muto"
                    }
                // The banned list is shown only to moderators. Banned numbers are kept without
                // "+", so one is added before looking up the name.
                val banditi = if (g.banditi.isEmpty() || !sonoModo) ""
                else "\nBanditi: " + g.banditi.joinToString(", ") { Gruppi.nomeDi(ctx, "+" + it) }
                elenco + banditi
            }

            "espelli", "togli" -> {
                servePermesso("moderatori")?.let { return it }
                val m = chi(); suSemplice(m)?.let { return it }
                Gruppi.togli(ctx, g, m!!.numero); "Fatto."
            }

            "ban", "banna" -> {
                servePermesso("moderatori")?.let { return it }
                val m = chi(); suSemplice(m)?.let { return it }
                Gruppi.banna(ctx, g, m!!.numero)
                "Fatto: non può tornare finché un admin non lo rimette."
            }

            "sbanna", "unban" -> {
                servePermesso("moderatori")?.let { return it }
                // Digits in the argument are taken as the number: "/sbanna +39 333" gives "39333".
                // With no digits, the first banned entry whose name contains the argument (without
                // "@", ignoring case) is used.
                val numero = arg.filter { it.isDigit() }.ifBlank {
                    // senza cifre: cerca fra i banditi per nome
                    g.banditi.firstOrNull { Gruppi.nomeDi(ctx, "+$it").contains(arg.removePrefix("@"), true) }
                }.orEmpty()
                // Only an exact match against the stored banned entries goes through.
                if (numero !in g.banditi) "«$arg» non è fra i banditi."
                else {
                    Gruppi.sbanna(ctx, g, "+$numero")
                    "Fatto: ora un admin può rimetterlo."
                }
            }

            "muto", "silenzia" -> {
                servePermesso("moderatori")?.let { return it }
                val m = chi(); suSemplice(m)?.let { return it }
                // il secondo argomento, se c'è, sono i minuti
                val minuti = arg.split(' ').drop(1).firstOrNull()?.toIntOrNull()?.coerceIn(1, 43200) ?: 60
                Gruppi.silenzia(ctx, g, m!!.numero, minuti)
                "Fatto."
            }

            "parla" -> {
                servePermesso("moderatori")?.let { return it }
                val m = chi(); suSemplice(m)?.let { return it }
                // Silencing for 0 minutes is how the right to speak is given back.
                Gruppi.silenzia(ctx, g, m!!.numero, 0)
                "Fatto."
            }

            "admin" -> {
                servePermesso("admin")?.let { return it }
                // The admin branches skip suSemplice, so they also reach the creator, other admins
                // and the caller.
                val m = chi() ?: return "Non trovo «$arg» nel gruppo."
                Gruppi.nomina(ctx, g, m.numero, true); "Fatto."
            }

            "moderatore", "nonmoderatore" -> {
                servePermesso("admin")?.let { return it }
                val m = chi()
                    ?: return "Non trovo «$arg» nel gruppo."
                // One branch serves both commands; the command word sets whether the flag is given
                // or taken away.
                Gruppi.moderatore(ctx, g, m.numero, comando == "moderatore")
                "Fatto."
            }

            "soloadmin" -> {
                servePermesso("admin")?.let { return it }
                // "sì", "si", "on" and "1" turn the setting on. Anything else, including an empty
                // argument, lets everyone write.
                val solo = arg.lowercase().let { it.startsWith("s") || it == "on" || it == "1" }
                val nuovo = g.copy(soloAdminScrivono = solo)
                Gruppi.cambia(ctx, g, nuovo,
                    if (solo) "Ora scrivono solo gli admin" else "Ora scrivono tutti")
                "Fatto."
            }

            "esci" -> { Gruppi.esci(ctx, g); "Sei uscito." }

            else -> "Non conosco /$comando. Scrivi /aiuto per l'elenco."
        }
    }

    /** Trova un membro da "Mario", "@Mario Rossi", un pezzo di numero, o il numero intero. */
    fun trova(ctx: Context, g: Gruppi.Gruppo, chi: String): Gruppi.Membro? {
        // The search runs in three steps: number suffix, exact name, then partial name.
        val q = chi.trim().removePrefix("@").trim()
        if (q.isBlank()) return null
        val cifre = q.filter { it.isDigit() }
        // With at least 6 digits, the first member whose id ends with them wins. "@333 1234567" is
        // searched as "3331234567".
        if (cifre.length >= 6) g.membri.firstOrNull { it.id.endsWith(cifre) }?.let { return it }
        val esatti = g.membri.filter { Gruppi.nomeDi(ctx, it.numero).equals(q, ignoreCase = true) }
        // An exact name match counts only if exactly one member has that name. Otherwise the
        // search falls through to the looser step.
        if (esatti.size == 1) return esatti[0]
        // Spaces are ignored on both sides. If more than one member matches, singleOrNull gives
        // null, so the reply is "not found" instead of picking a member.
        return g.membri.filter { Gruppi.nomeDi(ctx, it.numero).replace(" ", "").contains(q.replace(" ", ""), ignoreCase = true) }
            .singleOrNull()
    }
}
