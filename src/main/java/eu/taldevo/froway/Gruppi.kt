package eu.taldevo.froway

import android.content.Context
import android.net.Uri
import android.util.Base64
import eu.taldevo.accesso.Forziere
import eu.taldevo.chat.ChiaviDispositivo
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * I gruppi del Froway: schede salvate in locale (membri coi loro
 * dispositivi, ruoli, ban, silenzi, pagina, foto, spazio e menu),
 * cambiate per versioni e diffuse ai dispositivi dei membri.
 */
object Gruppi {

    private const val PREF = "froway_gruppi"
    private const val K_GRUPPI = "gruppi"
    const val PREFISSO = "g:"   // il gruppo come persona: stesso id
    private const val MENU_MAX = 12
    // l'immagine del gruppo: lato e peso chiesti a Media.fotoProfilo,
    // e il tetto del base64 accettato da una scheda
    private const val FOTO_LATO = 360
    private const val FOTO_PESO = 30000
    private const val FOTO_MAX_B64 = 44_000
    // un percorso del /mio, lo spazio di chi gestisce
    private val SPAZIO = Regex("^/mio(/[A-Za-z0-9_-]{1,40}){0,3}$")

    // -- archivio locale ------------------------------------------------

    data class Gruppo(
        val id: String,
        val nome: String,
        val creatore: String,
        val membri: List<Membro>,
        val soloAdminScrivono: Boolean = false,
        val soloAdminModificano: Boolean = false,
        val versione: Int = 1,
        val fuori: Boolean = false,    // l'ho lasciato / mi hanno tolto
        val pagina: String = "",       // la pagina del gruppo (https)
        // l'immagine del gruppo, in base64
        val foto: String = "",
        // lo spazio collegato al gruppo e il suo menu
        val spazio: String = "",
        val spazioNome: String = "",
        val spazioSito: String = "",  // https:// più l'host del sito collegato
        val menu: List<VoceMenu> = emptyList(),
        // il gruppo di WhatsApp collegato
        val whatsapp: String = "",
        // le regole scritte del gruppo
        val regole: String = "",
        // i numeri banditi dal gruppo (solo cifre)
        val banditi: List<String> = emptyList(),
        // i silenziati: numero → istante (secondi epoch) in cui
        // riacquistano la parola
        val silenziati: Map<String, Long> = emptyMap(),
    ) {
        val filo: String get() = "$PREFISSO$id"
        fun membro(numero: String): Membro? {
            val n = numero.filter { it.isDigit() }
            return membri.find { it.id == n }
        }
        fun admin(numero: String) =
            membro(numero)?.admin == true
        // admin O moderatore
        fun moderatore(numero: String) = membro(numero)
            ?.let { it.admin || it.moderatore } == true
        // silenziato = numero con l'istante di ripristino nel futuro.
        // Uno scaduto resta nella mappa ma non vale più nulla.
        fun silenziato(numero: String) =
            silenziati[numero.filter { it.isDigit() }]
                ?.let { it > System.currentTimeMillis() / 1000L } == true

        fun json(): JSONObject = JSONObject()
            .put("id", id).put("nome", nome).put("creatore", creatore)
            .put("solo_admin_scrivono", soloAdminScrivono)
            .put("solo_admin_modificano", soloAdminModificano)
            .put("versione", versione).put("fuori", fuori)
            .put("pagina", pagina).put("foto", foto)
            .put("spazio", spazio).put("spazio_nome", spazioNome)
            .put("spazio_sito", spazioSito)
            .put("menu", JSONArray().also { a -> menu.forEach { a.put(it.json()) } })
            .put("whatsapp", whatsapp)
            .put("regole", regole)
            .put("banditi", JSONArray(banditi))
            .put("silenziati", JSONObject().also { o ->
                silenziati.forEach { (n, fin) -> o.put(n, fin) }
            })
            .put("membri", JSONArray().also { a ->
                membri.forEach {
                    a.put(
                        JSONObject()
                            .put("numero", it.numero).put("admin", it.admin)
                            .put("moderatore", it.moderatore)
                            .put("dispositivi", JSONArray().also { d ->
                                it.dispositivi.forEach { disp ->
                                    d.put(
                                        JSONObject()
                                            .put("device_id", disp.deviceId)
                                            .put("chiave_pubblica", disp.chiavePubblica)
                                            .put("impronta", disp.impronta)
                                            .put("odoo_base", disp.odooBase)
                                    )
                                }
                            })
                    )
                }
            })

        companion object {
            fun da(j: JSONObject): Gruppo = Gruppo(
                id = j.getString("id"),
                nome = j.optString("nome").take(60),
                creatore = j.optString("creatore"),
                membri = j.optJSONArray("membri")?.let { a ->
                    (0 until a.length()).map { i ->
                        val m = a.getJSONObject(i)
                        val da = m.optJSONArray("dispositivi") ?: JSONArray()
                        Membro(
                            m.optString("numero"), m.optBoolean("admin"),
                            (0 until da.length()).map { k ->
                                Rubrica.Persona.dispositivo(da.getJSONObject(k))
                            },
                            moderatore = m.optBoolean("moderatore"),
                        )
                    }
                } ?: emptyList(),
                soloAdminScrivono = j.optBoolean("solo_admin_scrivono"),
                soloAdminModificano = j.optBoolean("solo_admin_modificano"),
                versione = j.optInt("versione", 1),
                fuori = j.optBoolean("fuori"),
                // una pagina che non è un https:// pulito resta fuori
                pagina = j.optString("pagina")
                    .takeIf { it.matches(Regex("^https://[^\\s<>\"']{4,300}$")) }.orEmpty(),
                // la foto: niente base64 smisurato
                foto = j.optString("foto")
                    .takeIf { it.length <= FOTO_MAX_B64 && it.startsWith("") }.orEmpty(),
                spazio = j.optString("spazio")
                    .takeIf { it.matches(SPAZIO) }.orEmpty(),
                spazioNome = j.optString("spazio_nome").take(60),
                spazioSito = j.optString("spazio_sito")
                    .takeIf { it.matches(Regex("^https://[A-Za-z0-9.-]{3,200}$")) }.orEmpty(),
                menu = j.optJSONArray("menu")?.let { a ->
                    (0 until minOf(a.length(), MENU_MAX)).mapNotNull { i ->
                        a.optJSONObject(i)?.let { VoceMenu.da(it) }
                    }
                } ?: emptyList<VoceMenu>()
                    // compatibilità: una scheda con un solo spazio e
                    // senza menu diventa una voce di menu per gli admin
                    .ifEmpty {
                        val p = j.optString("spazio")
                        if (p.matches(SPAZIO)) {
                            val t = j.optString("spazio_nome").take(60)
                            listOf(VoceMenu(t.ifBlank { "Il mio spazio" }, p, "admin"))
                        } else emptyList()
                    },
                whatsapp = j.optString("whatsapp").take(80),
                regole = j.optString("regole").take(1500),
                banditi = j.optJSONArray("banditi")?.let { a ->
                    (0 until minOf(a.length(), 500))
                        .map { a.optString(it).filter(Char::isDigit) }
                        .filter { it.length >= 6 }.distinct()
                } ?: emptyList(),
                silenziati = j.optJSONObject("silenziati")?.let { o ->
                    o.keys().asSequence().take(500)
                        .associate { it.filter(Char::isDigit) to o.optLong(it) }
                        .filter { (n, _) -> n.length >= 6 }
                } ?: emptyMap(),
            )
        }
    }

    data class Membro(
        val numero: String,
        val admin: Boolean,
        val dispositivi: List<Rubrica.Dispositivo>,
        val moderatore: Boolean = false,
    ) {
        val id get() = numero.filter { it.isDigit() }
        // né admin né moderatore
        val semplice get() = !admin && !moderatore
    }

    data class VoceMenu(
        val titolo: String,
        val percorso: String,
        val chi: String,
    ) {
        val perClienti: Boolean get() = chi == "clienti"

        fun json(): JSONObject = JSONObject()
            .put("titolo", titolo).put("percorso", percorso).put("chi", chi)

        companion object {
            // una voce vale solo per "admin" o "clienti" e con un percorso valido;
            // senza titolo prende il percorso
            fun da(j: JSONObject): VoceMenu? {
                val chi = j.optString("chi")
                val percorso = j.optString("percorso")
                val regex = if (chi == "clienti") Regex("^/my(/[A-Za-z0-9_-]{1,40}){0,3}$") else SPAZIO
                if (chi !in setOf("admin", "clienti") || !regex.matches(percorso)) return null
                val titolo = j.optString("titolo").take(60).ifBlank { percorso }
                return VoceMenu(titolo, percorso, chi)
            }
        }
    }

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun tutti(ctx: Context): List<Gruppo> {
        val a = runCatching { JSONArray(prefs(ctx).getString(K_GRUPPI, "[]")) }
            .getOrDefault(JSONArray())
        return (0 until a.length()).mapNotNull {
            runCatching { Gruppo.da(a.getJSONObject(it)) }.getOrNull()
        }
    }

    fun gruppo(ctx: Context, id: String): Gruppo? =
        tutti(ctx).find { it.id == id.removePrefix(PREFISSO) }

    @Synchronized
    fun salva(ctx: Context, g: Gruppo) {
        // prima la foto su file; un errore qui non ferma il salvataggio
        runCatching {
            val f = fileFoto(ctx, g.id)
            if (g.foto.isBlank()) f.delete() else {
                val b = Base64.decode(g.foto, Base64.NO_WRAP)
                // scrive solo se cambia
                if (!f.exists() || !f.readBytes().contentEquals(b)) f.writeBytes(b)
            }
        }
        val lista = tutti(ctx).filterNot { it.id == g.id } + g
        prefs(ctx).edit().putString(K_GRUPPI,
            JSONArray().also { a -> lista.forEach { a.put(it.json()) } }.toString()).apply()
    }

    // via dall'archivio locale, senza avvisare nessuno
    @Synchronized
    fun dimentica(ctx: Context, id: String) {
        val lista = tutti(ctx).filterNot { it.id == id.removePrefix(PREFISSO) }
        prefs(ctx).edit().putString(K_GRUPPI,
            JSONArray().also { a -> lista.forEach { a.put(it.json()) } }.toString()).apply()
    }

    // via dal telefono: i fogli dei gruppi e l'archivio delle schede
    fun svuota(ctx: Context) {
        runCatching { File(ctx.filesDir, "gruppi_pagine").deleteRecursively() }
        prefs(ctx).edit().clear().apply()
    }

    // -- il foglio del gruppo, salvato in locale ---------------------------

    private fun fileFoglio(ctx: Context, id: String): File {
        val d = File(ctx.filesDir, "gruppi_pagine").also { it.mkdirs() }
        val safe = id.filter { it.isLetterOrDigit() }
        return File(d, "$safe.json")
    }

    // il mio foglio; vuoto se non c'è o non si legge
    fun foglioMio(ctx: Context, id: String): String =
        runCatching { fileFoglio(ctx, id).takeIf(File::exists)?.readText() }.getOrNull().orEmpty()

    // un foglio vuoto cancella il file
    fun salvaFoglio(ctx: Context, id: String, json: String) {
        runCatching {
            if (json.isBlank()) fileFoglio(ctx, id).delete()
            else fileFoglio(ctx, id).writeText(json)
        }
    }

    // il nome da mostrare per un numero: quello in rubrica, se no il
    // numero col +. Un testo con lettere o con meno di sei cifre resta
    // com'è; il mio numero diventa vuoto.
    fun nomeDi(ctx: Context, numero: String): String {
        val cifre = numero.filter(Char::isDigit)
        if (cifre.length < 6) return numero
        if (numero.any(Char::isLetter)) return numero
        val mio = Rubrica.mioNumero(ctx).filter(Char::isDigit)
        if (cifre == mio) return ""
        return Rubrica.personaVera(ctx, cifre)?.nome ?: "+$cifre"
    }

    // lo spazio collegato al gruppo è il mio se ha l'host del mio sito
    fun spazioPerMe(ctx: Context, g: Gruppo): Boolean {
        if (g.spazio.isBlank() || g.spazioSito.isBlank()) return false
        val mio = Forziere(ctx).sowaySito?.trimEnd(*charArrayOf()).orEmpty()
        return runCatching {
            Uri.parse(mio).host.equals(
                Uri.parse(g.spazioSito).host, ignoreCase = true)
        }.getOrDefault(false)
    }

    // -- il gruppo come persona ------------------------------------------
    // in rubrica il gruppo è una persona col suo filo: i dispositivi sono
    // quelli degli altri membri (nessuno se ne sono fuori), la foto è il
    // file locale dell'immagine
    fun comePersona(ctx: Context, g: Gruppo): Rubrica.Persona {
        val mio = Rubrica.mioNumero(ctx).filter(Char::isDigit)
        val file = fileFoto(ctx, g.id)
        val foto = file.takeIf { g.foto.isNotBlank() && it.exists() }
            ?.let { Uri.fromFile(it).toString() }.orEmpty()
        return Rubrica.Persona(
            g.filo,
            g.nome,
            "",
            if (g.fuori) emptyList() else
                g.membri.filter { it.id != mio }
                    .flatMap { dispositiviDi(ctx, it) }.distinctBy { it.deviceId },
            foto,
        )
    }

    private fun fileFoto(ctx: Context, id: String): File {
        val d = File(ctx.filesDir, "gruppi_foto").also { it.mkdirs() }
        return File(d, "${id.filter(Char::isLetterOrDigit)}.jpg")
    }

    // solo l'admin cambia la foto; uri null = via la foto
    fun cambiaFoto(ctx: Context, g: Gruppo, uri: Uri?): Boolean {
        if (!sonoAdmin(ctx, g)) return false
        val foto = if (uri == null) "" else {
            val b = Media.fotoProfilo(
                ctx, uri, FOTO_LATO, FOTO_PESO) ?: return false
            Base64.encodeToString(b, Base64.NO_WRAP)
        }
        if (foto == g.foto) return true // la stessa immagine
        cambia(ctx, g, g.copy(foto = foto),
            if (foto.isEmpty()) "Hai tolto l'immagine del gruppo"
            else "Hai cambiato l'immagine del gruppo")
        return true
    }

    fun comePersone(ctx: Context): List<Rubrica.Persona> =
        tutti(ctx).map { comePersona(ctx, it) }

    // dal dispositivo al membro: (numero, dispositivo), cercando in tutti i gruppi
    fun membroCon(ctx: Context, deviceId: String): Pair<String, Rubrica.Dispositivo>? {
        for (g in tutti(ctx))
            for (m in g.membri)
                m.dispositivi.find { it.deviceId == deviceId }
                    ?.let { return m.numero to it }
        return null
    }

    // i dispositivi di un numero secondo le schede di tutti i gruppi
    fun telefoniDi(ctx: Context, numero: String): List<Rubrica.Dispositivo> {
        val n = numero.filter(Char::isDigit)
        return tutti(ctx).flatMap { g ->
            g.membri.filter { it.id == n }.flatMap { it.dispositivi }
        }.distinctBy { it.deviceId }
    }

    private fun membroDa(pers: Rubrica.Persona, admin: Boolean = false) =
        Membro("+${pers.id}", admin, pers.dispositivi)

    // io come membro, col solo dispositivo di questo telefono
    private fun ioMembro(ctx: Context, admin: Boolean): Membro {
        val pubblica = ChiaviDispositivo.pubblica() ?: ""
        val locale = Rubrica.Dispositivo(ChiaviDispositivo.id(ctx),
            pubblica,
            ChiaviDispositivo.impronta(pubblica),
            Forziere(ctx).sowaySito?.trimEnd(*charArrayOf()).orEmpty())
        return Membro(Rubrica.mioNumero(ctx), admin, listOf(locale))
    }

    // -- i cambi ----------------------------------------------------------

    // crei il gruppo: tu sei admin, nasci alla versione 1, e la scheda
    // parte verso ogni dispositivo degli altri membri
    fun crea(ctx: Context, nome: String, invitati: List<Rubrica.Persona>): Gruppo? {
        if (Rubrica.mioNumero(ctx).isBlank()) return null
        if (nome.isBlank() || invitati.isEmpty()) return null
        val g = Gruppo(UUID.randomUUID().toString().replace("-", "").take(20),
            nome.trim().take(60), Rubrica.mioNumero(ctx),
            listOf(ioMembro(ctx, true)) + invitati.map { membroDa(it) })
        salva(ctx, g)
        Posta.notaDiSistema(ctx, g.filo, "Hai creato il gruppo «${g.nome}»")
        diffondi(ctx, g, g)
        return g
    }

    fun possoModificare(ctx: Context, g: Gruppo): Boolean {
        if (g.fuori) return false
        val admin = g.admin(Rubrica.mioNumero(ctx))
        return admin || (!g.soloAdminModificano &&
            g.membro(Rubrica.mioNumero(ctx)) != null)
    }

    fun sonoAdmin(ctx: Context, g: Gruppo) =
        !g.fuori && g.admin(Rubrica.mioNumero(ctx))

    // posso scrivere se sono dentro, non silenziato, e admin quando
    // scrivono solo gli admin
    fun possoScrivere(ctx: Context, g: Gruppo): Boolean {
        if (g.fuori) return false
        val mio = Rubrica.mioNumero(ctx)
        val m = g.membro(mio) ?: return false
        if (g.silenziato(mio)) return false
        if (g.soloAdminScrivono && !m.admin) return false
        return true
    }

    fun sonoModeratore(ctx: Context, g: Gruppo) =
        !g.fuori && g.moderatore(Rubrica.mioNumero(ctx))

    // un cambio: nuova versione, nota di sistema, e la scheda parte ai
    // dispositivi dei membri vecchi e nuovi
    fun cambia(ctx: Context, vecchio: Gruppo, nuovo: Gruppo, nota: String) {
        val g = nuovo.copy(versione = vecchio.versione + 1)
        salva(ctx, g)
        Posta.notaDiSistema(ctx, g.filo, nota)
        diffondi(ctx, vecchio, g)
    }

    fun aggiungi(ctx: Context, g: Gruppo, nuovi: List<Rubrica.Persona>) {
        val entranti = nuovi.filter { g.membro("+${it.id}") == null }
        if (entranti.isEmpty()) return
        // chi viene aggiunto perde il ban
        cambia(ctx, g, g.copy(
            membri = g.membri + entranti.map { membroDa(it) },
            banditi = g.banditi - entranti.map { it.id.filter(Char::isDigit) }.toSet()),
            "Hai aggiunto " + entranti.joinToString(", ") { it.nome })
    }

    fun moderatore(ctx: Context, g: Gruppo, numero: String, si: Boolean) {
        val nuovo = g.copy(membri = g.membri.map {
            if (it.numero == numero) it.copy(moderatore = si) else it
        })
        cambia(ctx, g, nuovo, if (si) "Hai nominato moderatore ${nomeDi(ctx, numero)}"
            else "${nomeDi(ctx, numero)}")
    }

    // bannare: il membro esce e il suo numero va tra i banditi
    fun banna(ctx: Context, g: Gruppo, numero: String) {
        val n = numero.filter(Char::isDigit)
        cambia(ctx, g, g.copy(
            membri = g.membri.filterNot { it.id == n },
            banditi = (g.banditi + n).distinct()),
            "Hai bannato ${nomeDi(ctx, numero)}")
    }

    fun sbanna(ctx: Context, g: Gruppo, numero: String) {
        val n = numero.filter(Char::isDigit)
        cambia(ctx, g, g.copy(banditi = g.banditi - n),
            "${nomeDi(ctx, "+$n")}")
    }

    // silenziare a tempo: il membro resta ma non parla fino allo scadere;
    // minuti <= 0 gli ridà la parola
    fun silenzia(ctx: Context, g: Gruppo, numero: String, minuti: Int) {
        val n = numero.filter(Char::isDigit)
        val fine = System.currentTimeMillis() / 1000L + minuti * 60L
        // si tengono solo i silenzi non ancora scaduti
        val ora = System.currentTimeMillis() / 1000L
        val lista = g.silenziati.filterValues { it > ora }.toMutableMap()
        if (minuti <= 0) lista.remove(n) else lista[n] = fine
        cambia(ctx, g, g.copy(silenziati = lista),
            if (minuti <= 0) "Hai ridato la parola a ${nomeDi(ctx, numero)}"
            else "Hai silenziato ${nomeDi(ctx, numero)} per " +
                if (minuti >= 60 && minuti % 60 == 0) "${minuti / 60}" else "$minuti minuti")
    }

    fun togli(ctx: Context, g: Gruppo, numero: String) {
        cambia(ctx, g, g.copy(membri = g.membri.filterNot { it.numero == numero }),
            "Hai tolto ${nomeDi(ctx, numero)}")
    }

    fun nomina(ctx: Context, g: Gruppo, numero: String, admin: Boolean) {
        cambia(ctx, g, g.copy(membri = g.membri.map {
            if (it.numero == numero) it.copy(admin = admin) else it }),
            if (admin) "Hai nominato admin ${nomeDi(ctx, numero)}"
            else "${nomeDi(ctx, numero)}")
    }

    // l'uscita: il segnale parte agli altri membri, e la scheda resta
    // in locale segnata come fuori
    fun esci(ctx: Context, g: Gruppo) {
        val persona = comePersona(ctx, g)
        Posta.segnale(ctx, persona, JSONObject().put("t", "g-esce").put("g", g.id))
        salva(ctx, g.copy(fuori = true))
        Posta.notaDiSistema(ctx, g.filo, "Sei uscito dal gruppo")
    }

    // i dispositivi di un membro: quelli della mia rubrica se ce ne
    // sono, altrimenti quelli della scheda
    private fun dispositiviDi(ctx: Context, m: Membro): List<Rubrica.Dispositivo> =
        Rubrica.personaVera(ctx, m.id)?.dispositivi?.takeIf { it.isNotEmpty() } ?: m.dispositivi

    // la scheda nuova parte, come invito, a tutti i dispositivi dei
    // membri di prima e di adesso tranne i miei
    private fun diffondi(ctx: Context, prima: Gruppo, adesso: Gruppo) {
        val mio = Rubrica.mioNumero(ctx).filter(Char::isDigit)
        val dispositivi = (prima.membri + adesso.membri).filter { it.id != mio }
            .flatMap { dispositiviDi(ctx, it) }.distinctBy { it.deviceId }
        val scheda = adesso.copy(fuori = false).json()
        Posta.segnale(ctx, Rubrica.Persona(adesso.filo, adesso.nome, "", dispositivi),
            JSONObject().put("t", "g-invito").put("g", adesso.id).put("scheda", scheda), true)
    }

    // una scheda arrivata da un membro. Ritorna true se è stata
    // applicata (con la nota di sistema), false se è vecchia, ignota o
    // chi l'ha mandata non aveva il permesso di farla.
    fun arrivaScheda(ctx: Context, daNumero: String, scheda: JSONObject): Boolean {
        val nuovo = runCatching { Gruppo.da(scheda) }.getOrNull() ?: return false
        if (nuovo.id.isBlank()) return false
        // tetto ai membri di una scheda in arrivo
        if (nuovo.membri.size > 256) return false
        val mio = Rubrica.mioNumero(ctx).filter(Char::isDigit)
        val locale = gruppo(ctx, nuovo.id)
        val nome = nomeDi(ctx, daNumero)
        val lista = { g: Gruppo -> g.membri.map { Triple(it.id, it.admin, it.moderatore) }.toSet() }
        if (locale == null) {
            // gruppo ancora sconosciuto: lo accetto solo se ci sono dentro
            // e me lo manda un suo admin
            if (nuovo.membro(mio) == null || !nuovo.admin(daNumero)) return false
            salva(ctx, nuovo.copy(fuori = false))
            Posta.notaDiSistema(ctx, nuovo.filo,
                "$nome ti ha aggiunto al gruppo «${nuovo.nome}»")
            return true
        }
        if (nuovo.versione <= locale.versione) return false   // nulla di nuovo
        val membriPrima = lista(locale)
        val membriElla = lista(nuovo)
        val stessiMembri = membriPrima == membriElla
        val admPrima = locale.soloAdminScrivono to locale.soloAdminModificano
        val admElla = nuovo.soloAdminScrivono to nuovo.soloAdminModificano
        val cambioAdm = admPrima != admElla
        val pagPrima = locale.pagina
        val pagElla = nuovo.pagina
        val cambioPag = pagPrima != pagElla
        val fotoPrima = locale.foto
        val fotoElla = nuovo.foto
        val cambioFoto = fotoPrima != fotoElla
        val spazioPrima = Triple(locale.spazio, locale.spazioSito, locale.menu to locale.whatsapp)
        val spazioElla = Triple(nuovo.spazio, nuovo.spazioSito, nuovo.menu to nuovo.whatsapp)
        val cambioSpazio = spazioPrima != spazioElla
        val silenziPrima = locale.banditi.toSet() to locale.silenziati
        val silenziElla = nuovo.banditi.toSet() to nuovo.silenziati
        val cambioSilenzi = silenziPrima != silenziElla
        // i dispositivi di chi resta nel gruppo
        val cambioTelefoni = nuovo.membri.any { dopo ->
            locale.membro(dopo.numero)?.let { it.dispositivi != dopo.dispositivi } == true }
        val aggiunti = nuovo.membri.filter { locale.membro(it.numero) == null }
        val usciti = locale.membri.filter { nuovo.membro(it.numero) == null }
        val promossi = locale.membri.filter { prima ->
            val dopo = nuovo.membro(prima.numero) ?: return@filter false
            (!prima.admin && dopo.admin) || (!prima.moderatore && dopo.moderatore)
        }
        val ritirati = locale.membri.filter { prima ->
            val dopo = nuovo.membro(prima.numero) ?: return@filter false
            (prima.admin && !dopo.admin) || (prima.moderatore && !dopo.moderatore)
        }
        // ban e silenzi toccati dal cambio
        val bannati = (locale.banditi.toSet() - nuovo.banditi.toSet()) +
            (nuovo.banditi.toSet() - locale.banditi.toSet())
        val toccati = (locale.silenziati.keys + nuovo.silenziati.keys)
            .filter { locale.silenziati[it] != nuovo.silenziati[it] }.toSet()
        // un cambio alla portata di un moderatore: nessun ingresso, nessun
        // ruolo o dispositivo cambiato, e tolti, bannati o silenziati solo membri semplici
        val seno = aggiunti.isEmpty() &&
            promossi.isEmpty() && ritirati.isEmpty() && usciti.none { !it.semplice } &&
            (bannati + toccati).none { locale.membro("+$it")?.semplice == false } &&
            !cambioAdm && !cambioPag && !cambioFoto && !cambioSpazio && !cambioTelefoni &&
            locale.nome == nuovo.nome && locale.regole == nuovo.regole
        val chi = locale.membro(daNumero)

        // chi manda deve essere membro: l'admin può tutto, il moderatore
        // solo i cambi alla sua portata, un membro qualsiasi il resto se
        // non modificano solo gli admin. Il creatore resta lo stesso e admin.
        val ancheAdmin = chi?.admin == true
        val punte = chi != null && (
            ancheAdmin
                || (!stessiMembri || cambioSilenzi) && locale.moderatore(daNumero) && seno
                || stessiMembri && !cambioSilenzi && !cambioAdm && !cambioPag && !cambioFoto && !cambioSpazio && !cambioTelefoni && !locale.soloAdminModificano
        ) && nuovo.admin(locale.creatore) && nuovo.creatore == locale.creatore
        if (!punte) return false
        val prima = locale
        salva(ctx, nuovo.copy(fuori = nuovo.membro(mio) == null))
        Posta.notaDiSistema(ctx, nuovo.filo, when {
            nuovo.membro(mio) == null -> "$nome ti ha tolto dal gruppo"
            prima.fuori              -> "$nome ti ha aggiunto di nuovo al gruppo"
            prima.nome != nuovo.nome  -> "$nome ha cambiato il nome in «${nuovo.nome}»"
            nuovo.membri.size > prima.membri.size ->
                "$nome ha aggiunto " + nuovo.membri
                    .filter { prima.membro(it.numero) == null }
                    .joinToString(", ") { nomeDi(ctx, it.numero) }
            nuovo.membri.size < prima.membri.size ->
                "$nome ha tolto " + prima.membri
                    .filter { nuovo.membro(it.numero) == null }
                    .joinToString(", ") { nomeDi(ctx, it.numero) }
            prima.banditi.size < nuovo.banditi.size ->
                "$nome ha bannato " + (nuovo.banditi - prima.banditi.toSet())
                    .joinToString(", ") { nomeDi(ctx, "+$it") }
            prima.banditi.size > nuovo.banditi.size ->
                "$nome ha tolto un ban"
            prima.silenziati != nuovo.silenziati ->
                if (nuovo.silenziato(mio) && !prima.silenziato(mio))
                    "$nome ti ha silenziato" else "$nome ha cambiato chi può parlare"
            !stessiMembri       -> "$nome ha cambiato gli admin o i moderatori del gruppo"
            locale.regole != nuovo.regole ->
                "$nome ha cambiato le regole scritte del gruppo"
            cambioAdm           -> "$nome ha cambiato le regole del gruppo"
            cambioPag && nuovo.pagina.isEmpty() -> "$nome ha tolto la pagina del gruppo"
            cambioPag           -> "$nome ha messo una pagina al gruppo: la trovi nelle info"
            cambioFoto && nuovo.foto.isEmpty()  -> "$nome ha tolto l'immagine del gruppo"
            cambioFoto          -> "$nome ha cambiato l'immagine del gruppo"
            prima.whatsapp != nuovo.whatsapp &&
                nuovo.whatsapp.isEmpty()        -> "$nome ha scollegato il gruppo da WhatsApp"
            prima.whatsapp != nuovo.whatsapp    ->
                "$nome ha collegato il gruppo a «${nuovo.whatsapp}» di WhatsApp"
            cambioSpazio        -> "$nome ha cambiato il menu del gruppo"
            else                -> "$nome ha aggiornato il gruppo"
        })
        return true
    }

    // un membro è uscito: lo tolgo dalla mia scheda, senza cambiare versione
    fun arrivaUscita(ctx: Context, daNumero: String, idGruppo: String): Boolean {
        val g = gruppo(ctx, idGruppo) ?: return false
        if (g.membro(daNumero) == null) return false
        val n = daNumero.filter(Char::isDigit)
        salva(ctx, g.copy(membri = g.membri.filterNot { it.id == n }))
        Posta.notaDiSistema(ctx, g.filo, "${nomeDi(ctx, daNumero)} è uscito dal gruppo")
        return true
    }

    // un membro può scrivermi nel gruppo se non ne sono fuori, non è
    // silenziato, ed è admin quando scrivono solo gli admin
    fun puoScrivermi(ctx: Context, idGruppo: String, daNumero: String): Boolean {
        val g = gruppo(ctx, idGruppo) ?: return false
        val m = g.membro(daNumero) ?: return false
        return !g.fuori && !g.silenziato(daNumero) && (!g.soloAdminScrivono || m.admin)
    }
}
