package eu.taldevo.froway

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager

import eu.taldevo.accesso.Forziere
import eu.taldevo.chat.PersonaChat

import java.util.Locale

import kotlin.io.use

import org.json.JSONArray
import org.json.JSONObject

object Rubrica {

    private const val PREF = "froway_rubrica"
    private const val K_PERSONE = "persone"
    private const val K_QUANDO = "aggiornata_il"
    private const val K_ALTRI = "altri"
    private const val K_MIO = "mio_numero"
    // le conversazioni WhatsApp con un semplice numero
    private const val K_WA = "solo_whatsapp"

    data class Dispositivo(
        val deviceId: String,
        val chiavePubblica: String,
        val impronta: String,
        val odooBase: String,
    )

    /**
     * id is digits only for people. Groups and assistants use the "g:" and "ai:" prefixes.
     */
    data class Persona(
        val id: String,              // il numero, senza +
        val nome: String,            // dapprima il numero, poi il contatto
        val numero: String,          // in forma internazionale, col +
        val dispositivi: List<Dispositivo>,
        val foto: String = "",       // immagine del contatto; vuoto = nessuna
        val sconosciuto: Boolean = false, // chat con un semplice numero, non nella rubrica
        val soloWhatsApp: Boolean = false, // chat WhatsApp con un semplice numero
        val ai: Boolean = false, // assistente IA
    ) {
        fun json(): JSONObject = JSONObject()
            .put("id", id)
            .put("nome", nome)
            .put("numero", numero)
            .put("foto", foto)
            .put("dispositivi", JSONArray(dispositivi.map {
                JSONObject()
                    .put("device_id", it.deviceId)
                    .put("chiave_pubblica", it.chiavePubblica)
                    .put("impronta", it.impronta)
                    .put("odoo_base", it.odooBase)
            }))

        companion object {
            // json() does not store the sconosciuto, soloWhatsApp and ai flags, so they come back
            // false here. altri() and soloWhatsApp() set them again each time the list is read.
            fun da(j: JSONObject): Persona {
                val d = j.optJSONArray("dispositivi") ?: JSONArray()
                return Persona(
                    j.getString("id"), j.optString("nome"), j.optString("numero"),
                    (0 until d.length()).map { dispositivo(d.getJSONObject(it)) },
                    j.optString("foto"),
                )
            }

            fun dispositivo(d: JSONObject) = Dispositivo(
                d.optString("device_id"),
                d.optString("chiave_pubblica"),
                d.optString("impronta"),
                d.optString("odoo_base"),
            )
        }
    }

    /** la persona, il gruppo o l'assistente con questo id. */
    fun persona(ctx: Context, id: String): Persona? = when {
        // The id prefix chooses the source: "g:" for groups, "ai:" for assistants, anything else
        // for people.
        id.startsWith("g:") -> eu.taldevo.froway.Gruppi
            .gruppo(ctx, id)?.let { eu.taldevo.froway.Gruppi.comePersona(ctx, it) }
        id.startsWith("ai:") -> eu.taldevo.froway.Assistenti
            .una(ctx, id)?.let { eu.taldevo.froway.Assistenti.comePersona(it) }
        else -> personaVera(ctx, id)
    }

    /** la persona con questo id tra rubrica, sconosciuti e solo WhatsApp. */
    fun personaVera(ctx: Context, id: String): Persona? =
        persone(ctx).firstOrNull { it.id == id }
            ?: altri(ctx).firstOrNull { it.id == id }
            ?: soloWhatsApp(ctx).firstOrNull { it.id == id }

    fun numeroDaVerificare(ctx: Context): Boolean = prefs(ctx).getBoolean("da_verificare", false)

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    private fun letti(ctx: Context, voce: String): List<Persona> {
        // Unreadable stored JSON gives an empty list. A single malformed entry is skipped rather
        // than emptying the whole list.
        val a = runCatching { JSONArray(prefs(ctx).getString(voce, "[]")) }.getOrElse { JSONArray() }
        return (0 until a.length()).mapNotNull { runCatching { Persona.da(a.getJSONObject(it)) }.getOrNull() }
    }

        /**
         * A photo from Profilo replaces the stored one only when it is non-blank. Sorting ignores
         * case.
         */
        fun persone(ctx: Context): List<Persona> = letti(ctx, K_PERSONE)
        .map { p ->
            val foto = eu.taldevo.froway.Profilo.fotoDi(ctx, p.id)
            if (foto.isBlank()) p else p.copy(foto = foto)
        }
        .sortedBy { it.nome.lowercase() }

    /**
     * This reads the raw list, with no photo lookup and no sorting, since only the ids matter.
     */
    fun inRubrica(ctx: Context, id: String): Boolean = letti(ctx, K_PERSONE).any { it.id == id }

    /** chi non è nella rubrica ma ha dispositivi noti: mostrati a parte,
     *  come sconosciuti. */
    fun altri(ctx: Context): List<Persona> {
        // A number that is both in the contacts and among strangers is shown only as a contact.
        val gia = letti(ctx, K_PERSONE).map { it.id }.toSet()
        return letti(ctx, K_ALTRI).filterNot { it.id in gia }.map {
            // formatNumber() may return null. In that case the bare "+digits" form is shown.
            val mostrato = PhoneNumberUtils.formatNumber("+${it.id}", paese(ctx)) ?: "+${it.id}"
            val contatto = eu.taldevo.froway.Profilo.nomeDi(ctx, it.id)
            // l'etichetta è il numero; il nome del contatto, se c'è, segue dopo la tilde
            val etichetta = if (contatto.isBlank()) mostrato else "$mostrato ~$contatto"
            it.copy(nome = etichetta, numero = "+${it.id}",
                foto = eu.taldevo.froway.Profilo.fotoDi(ctx, it.id),
                sconosciuto = true)
        }
    }

    /** salva uno sconosciuto con i suoi dispositivi validi; il proprio
     *  numero e i numeri troppo corti non si salvano. */
    @Synchronized
    fun aggiungiAltro(ctx: Context, numero: String, dispositivi: List<Dispositivo>) {
        // Only digits are kept, so "+39 333-1234567" becomes "393331234567". This is the form
        // every stored id uses.
        val id = numero.filter { it.isDigit() }
        val validi = dispositivi.filter { it.deviceId.isNotBlank() && it.chiavePubblica.isNotBlank() }
        // Numbers under 8 digits, your own number, and entries with no device carrying both an id
        // and a key are silently dropped. Callers must not assume a save happened.
        if (id.length < 8 || validi.isEmpty() || id == mioNumero(ctx).filter { it.isDigit() }) return
        // A device belongs to one number only. Its id is removed from every other stranger before
        // the new entry is added at the end.
        val visti = validi.map { it.deviceId }.toSet()
        // sostituisce la voce precedente per lo stesso numero
        val lista = (letti(ctx, K_ALTRI).filter { it.id != id }.liberaDa(visti))
            .let { it + Persona(id, "+$id", "+$id", validi) }
        prefs(ctx).edit().putString(K_ALTRI, JSONArray(lista.map { it.json() }).toString()).apply()
    }

    /** toglie i dispositivi già presi; chi resta senza dispositivi sparisce. */
    private fun List<Persona>.liberaDa(visti: Set<String>): List<Persona> =
        map { p -> p.copy(dispositivi = p.dispositivi.filterNot { it.deviceId in visti }) }
            .filter { it.dispositivi.isNotEmpty() }

    @Synchronized
    private fun liberaDagliAltri(ctx: Context, visti: Set<String>) {
        // With no devices to remove, the stored list is not rewritten.
        if (visti.isEmpty()) return
        val cucite = letti(ctx, K_ALTRI).liberaDa(visti)
        prefs(ctx).edit().putString(K_ALTRI, JSONArray(cucite.map { it.json() }).toString()).apply()
    }

    /** chiede allo spazio chi c'è dietro questi dispositivi (al massimo 50)
     *  e li salva tra gli sconosciuti. Restituisce quante persone ha trovato. */
    fun chi(ctx: Context, forziere: Forziere, telefoni: List<String>): Int {
        if (telefoni.isEmpty()) return 0
        // Only the first 50 devices are asked about. Any beyond that are not checked this time.
        val r = JSONObject(Spazio.chiama(forziere, "chat_rubrica_chi",
            JSONObject().put("dispositivi", org.json.JSONArray(telefoni.take(50)))))
        val trovati = r.optJSONArray("persone") ?: return 0
        val visti = HashSet<String>()
        for (i in 0 until trovati.length()) {
            val o = trovati.getJSONObject(i)
            val dd = o.optJSONArray("dispositivi") ?: continue
            val nuovi = (0 until dd.length())
                .map { Persona.dispositivo(dd.getJSONObject(it)) }
                .filter { visti.add(it.deviceId) }
            if (nuovi.isNotEmpty()) aggiungiAltro(ctx, o.optString("numero"), nuovi)
        }
        // This counts the people the server returned, including those skipped because they had no
        // devices.
        return trovati.length()
    }

    /** esito di cerca(): la persona trovata, oppure un messaggio. */
    class Cercata(val persona: Persona? = null, val messaggio: String = "",
                  /** il numero, solo cifre, di chi non usa FroWay */
                  val senzaFroWay: String = "")

    /** cerca qualcuno dal numero, anche se non è nella rubrica del telefono. */
    fun cerca(ctx: Context, forziere: Forziere, scritto: String): Cercata {
        val numero = normalizza(scritto, paese(ctx))
            ?: return Cercata(messaggio = "Scrivi il numero col prefisso, per esempio +39 333 1234567.")
        val id = numero.filter { it.isDigit() }
        /**
         * Anyone already known is returned without contacting the server.
         */
        personaVera(ctx, id)?.let { return Cercata(persona = it) }
        val r = runCatching {
            JSONObject(Spazio.chiama(forziere, "chat_rubrica_dichiara",
                JSONObject().put("numeri", JSONArray(listOf(numero)))))
        }.getOrElse { return Cercata(messaggio = "Non riesco a raggiungere il tuo spazio.") }
        if (!r.optBoolean("ok"))
            return Cercata(messaggio = r.optString("errore").ifBlank { "Non riuscito." })
        /**
         * Only one number is sent, so only the first result is read.
         */
        val dd = r.optJSONArray("trovati")?.optJSONObject(0)?.optJSONArray("dispositivi")
        if (dd == null)
            return Cercata(
                messaggio = "$numero non usa FroWay, o ha scelto di non farsi trovare.",
                senzaFroWay = id,
            )
        val dispositivi = (0 until dd.length()).map { Persona.dispositivo(dd.getJSONObject(it)) }
        aggiungiAltro(ctx, numero, dispositivi)
        /**
         * aggiungiAltro() can refuse the entry (too short, your own number, no valid devices). In
         * that case the lookup finds nothing and this message is returned.
         */
        return personaVera(ctx, id)?.let { Cercata(persona = it) }
            ?: Cercata(messaggio = "Non riuscito.")
    }

    /** Apre la rubrica con numero e nome già scritti: il resto tocca a te. */
    fun perSalvare(ctx: Context, persona: Persona): Intent =
        Intent(ContactsContract.Intents.Insert.ACTION)
            .setType(ContactsContract.RawContacts.CONTENT_TYPE)
            .putExtra(ContactsContract.Intents.Insert.PHONE, "+${persona.id}")
            .putExtra(ContactsContract.Intents.Insert.NAME,
                eu.taldevo.froway.Profilo.nomeDi(ctx, persona.id))

    /** le conversazioni WhatsApp con un semplice numero, esclusi quelli
     *  già nella rubrica o tra gli sconosciuti. */
    fun soloWhatsApp(ctx: Context): List<Persona> {
        val visti = (letti(ctx, K_PERSONE) + letti(ctx, K_ALTRI)).map { it.id }.toSet()
        return letti(ctx, K_WA).filterNot { it.id in visti }.map { it.copy(soloWhatsApp = true) }
    }

    /** aggiunge, o sostituisce, una conversazione WhatsApp con un semplice
     *  numero; i gruppi no. */
    @Synchronized
    fun aggiungiSoloWhatsApp(ctx: Context, id: String, nome: String, numero: String) {
        // Group ids start with "g:" and are never stored here.
        if (id.isBlank() || id.startsWith("g:")) return
        val lista = (letti(ctx, K_WA).filterNot { it.id == id }) +
            // nessun dispositivo noto
            Persona(id, nome.take(60), if (numero.isEmpty()) "" else "+$numero", emptyList())
        prefs(ctx).edit().putString(K_WA, JSONArray(lista.map { it.json() }).toString()).apply()
    }

    @Synchronized
    fun togliSoloWhatsApp(ctx: Context, id: String) {
        val lista = letti(ctx, K_WA).filterNot { it.id == id }
        prefs(ctx).edit().putString(K_WA, JSONArray(lista.map { it.json() }).toString()).apply()
    }

    /** i contatti del telefono che non usano FroWay, come (nome, numero),
     *  ordinati per nome. */
    fun contattiSenzaFroWay(ctx: Context): List<Pair<String, String>> {
        if (!haIlPermesso(ctx)) return emptyList()
        val inFroWay = (letti(ctx, K_PERSONE) + letti(ctx, K_ALTRI)).map { it.id }.toSet()
        return runCatching {
            // Contact keys carry a "+", while stored ids are digits only. The keys are stripped
            // before comparing.
            contatti(ctx).filterKeys { it.filter(Char::isDigit) !in inFroWay }
                .map { (numero, c) -> c.nome to numero }
                .sortedBy { it.first.lowercase() }
        }.getOrElse { emptyList() }
    }

    /** il numero di un contatto a partire dal suo nome; con più numeri
     *  decide scegli(). business: true = quello Business, false = quello
     *  privato, null = non si sa. */
    fun numeroDelContatto(ctx: Context, nome: String, business: Boolean? = null): String? {
        if (!haIlPermesso(ctx) || nome.isBlank()) return null
        val cercato = chiaveNome(nome)
        if (cercato.isEmpty()) return null
        return runCatching {
            val trovati = contatti(ctx).filterValues { chiaveNome(it.nome) == cercato }.keys.toList()
            scegli(ctx, trovati, business)
        }.getOrNull()
    }

    /** il numero giusto tra quelli di un contatto: prima quello che
     *  corrisponde a business, poi l'unico su WhatsApp, poi l'italiano
     *  (+393), infine il primo. */
    private fun scegli(ctx: Context, numeri: List<String>, business: Boolean?): String? {
        if (numeri.size <= 1) return numeri.firstOrNull()
        val wa = suWhatsApp(ctx)
        if (business != null) {
            // This requires exactly one match. If two numbers have the same Business flag, the
            // next rule decides.
            numeri.filter { wa[it.filter(Char::isDigit)] == business }.singleOrNull()?.let { return it }
        }
        // The WhatsApp map is keyed by digits only, so the "+" is stripped before the lookup.
        // Example: +39 333…, +39 347…, both on WhatsApp as private, business=false. No single
        // match, two on WhatsApp, both start with +393, so the first one wins.
        val digitati = numeri.filter { wa[it.filter(Char::isDigit)] != null }
        if (digitati.size == 1) return digitati[0]
        val ita = numeri.filter { it.startsWith("+393") }
        return ita.singleOrNull() ?: ita.firstOrNull() ?: numeri.firstOrNull()
    }

    /** i numeri della rubrica con WhatsApp, e se sono Business.
     *  Tenuti in memoria per 10 minuti. */
    @Volatile private var suWaCache: Pair<Long, Map<String, Boolean>>? = null
    fun suWhatsApp(ctx: Context): Map<String, Boolean> {
        // The map is reused for ten minutes. This includes an empty map left by a failed query. A
        // missing permission returns empty without touching the cache.
        suWaCache?.let { (quando, mappa) ->
            if (System.currentTimeMillis() - quando < 10 * 60_000L) return mappa  // 10 minuti
        }
        if (!haIlPermesso(ctx)) return emptyMap()
        val mappa = HashMap<String, Boolean>()
        runCatching {
            ctx.contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.RawContacts.ACCOUNT_TYPE),
                "${ContactsContract.Data.MIMETYPE} LIKE ?",
                arrayOf("%whatsapp%"), null,
            )?.use { c ->
                while (c.moveToNext()) {
                    // Column 0 is Phone.NUMBER, the generic data1 column. For these rows it holds
                    // the chat address rather than a dialable number.
                    val id = c.getString(0) ?: ""
                    // solo gli indirizzi delle chat WhatsApp
                    if (!id.endsWith("@s.whatsapp.net")) continue
                    val n = id.substringBefore('@').filter(Char::isDigit)
                    if (n.length < 8) continue
                    // .w4b = WhatsApp Business
                    val tipo = c.getString(1) ?: ""
                    // A number listed under several accounts counts as Business if any one row
                    // comes from a .w4b account.
                    mappa[n] = (mappa[n] ?: false) || tipo.endsWith(".w4b")
                }
            }
        }
        suWaCache = System.currentTimeMillis() to mappa
        return mappa
    }

    /** il numero dietro un collegamento: tel: oppure un contatto della
     *  rubrica, normalizzato. Null = nessun numero.
     *  business: true = quello Business, false = quello privato, null = non so */
    fun numeroDaCollegamento(ctx: Context, indirizzo: String?, business: Boolean? = null): String? {
        val i = indirizzo ?: ""
        // Uri.decode turns an encoded "%2B" back into "+" before normalizing.
        if (i.startsWith("tel:")) return normalizza(Uri.decode(i.removePrefix("tel:")), paese(ctx))
        if (i.startsWith("content://com.android.contacts/") && haIlPermesso(ctx)) {
            return runCatching {
                val aggiornato = ContactsContract.Contacts.lookupContact(
                    ctx.contentResolver, Uri.parse(i)) ?: return null
                val id = ContentUris.parseId(aggiornato)
                val numeri = ArrayList<String>()
                ctx.contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                    "${ContactsContract.CommonDataKinds.Phone.CONTACT_ID} = ?",
                    arrayOf(id.toString()), null,
                )?.use { c ->
                    while (c.moveToNext()) c.getString(0)?.let {
                        // Numbers are compared after normalizing, so the same number saved in two
                        // formats counts once.
                        normalizza(it, paese(ctx))?.let { e ->
                            if (e !in numeri) numeri += e
                        }
                    }
                }
                scegli(ctx, numeri, business)
            }.getOrNull()
        }
        return null
    }

    /** la chiave di confronto di un nome: senza tilde iniziale, accenti,
     *  simboli, maiuscole e spazi ripetuti. */
    fun chiaveNome(nome: String): String =
        java.text.Normalizer.normalize(nome.trim().removePrefix("~"), java.text.Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .filter { it.isLetterOrDigit() || it.isWhitespace() }
            .lowercase()
            .split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
            .joinToString(" ")

    /** tutte le conversazioni: rubrica, sconosciuti, solo WhatsApp,
     *  gruppi e infine gli assistenti IA. */
    fun conversazioni(ctx: Context): List<Persona> =
        persone(ctx) + altri(ctx) + soloWhatsApp(ctx) +
            eu.taldevo.froway.Gruppi.comePersone(ctx) +
            eu.taldevo.froway.Assistenti.comePersone(ctx)

    /**
     * This is empty until a successful update has stored a number.
     */
    fun mioNumero(ctx: Context): String = prefs(ctx).getString(K_MIO, "") ?: ""

    /** chi sta dietro un determinato dispositivo, nella rubrica o tra gli
     *  sconosciuti. */
        fun diChiE(ctx: Context, deviceId: String): Pair<Persona, Dispositivo>? {
        for (p in (persone(ctx) + altri(ctx)))
            p.dispositivi.firstOrNull { it.deviceId == deviceId }?.let { return p to it }
        return null
    }

    /**
     * The value is 0 until the first successful update.
     */
    fun aggiornataIl(ctx: Context): Long = prefs(ctx).getLong(K_QUANDO, 0L)

    /** c'è il permesso di leggere la rubrica. */
    fun haIlPermesso(ctx: Context): Boolean =
        ctx.checkSelfPermission(android.Manifest.permission.READ_CONTACTS) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    /** se la rubrica va presa anche dal tuo spazio. */
    fun usaLoSpazio(ctx: Context): Boolean = prefs(ctx).getBoolean("usa_spazio", false)
    fun impostaUsaLoSpazio(ctx: Context, acceso: Boolean) { prefs(ctx).edit().putBoolean("usa_spazio", acceso).apply() }

    /** i contatti salvati nel tuo spazio, numero → nome. */
    private fun delloSpazio(forziere: Forziere): Map<String, String> {
        val r = JSONObject(Spazio.chiama(forziere, "chat_rubrica_tenant_leggi", JSONObject()))
        val out = LinkedHashMap<String, String>()
        val lista = r.optJSONArray("contatti") ?: JSONArray()
        for (i in 0 until lista.length()) {
            val c = lista.getJSONObject(i)
            val n = c.optString("numero")
            // Only numbers that start with "+" are accepted. The first entry for a number wins,
            // and a blank name falls back to the number.
            if (n.startsWith("+")) out.putIfAbsent(n, c.optString("nome").ifBlank { n })
        }
        return out
    }

    /** quanti numeri ci sono nella rubrica del telefono. */
    fun quantiNelTelefono(ctx: Context): Int = if (!haIlPermesso(ctx)) 0 else runCatching { contatti(ctx).size }.getOrDefault(0)

    /** copia i contatti del telefono nel tuo spazio; restituisce il
     *  messaggio da mostrare. */
    fun versaNelloSpazio(ctx: Context, forziere: Forziere): String {
        if (!haIlPermesso(ctx)) return "Manca il permesso di leggere i contatti."
        val locali = runCatching { contatti(ctx) }.getOrElse { return "Non riesco a leggere i contatti." }
        if (locali.isEmpty()) return "Nella rubrica del telefono non ci sono numeri da copiare."
        val lista = JSONArray()
        for ((n, c) in locali) lista.put(JSONObject().put("nome", c.nome).put("numero", n))
        val r = runCatching {
            JSONObject(Spazio.chiama(forziere, "chat_rubrica_tenant_importa", JSONObject().put("contatti", lista)))
        }.getOrElse { return "Non riesco a raggiungere il tuo spazio." }
        if (!r.optBoolean("ok")) return r.optString("errore").ifBlank { "Lo spazio non ha accettato i contatti." }
        val creati = r.optInt("creati"); val gia = r.optInt("gia_presenti")
        return when { creati == 0 -> "Nel tuo spazio c'erano già tutti ($gia)."
            gia == 0 -> "Copiati $creati contatti nel tuo spazio."
            else -> "Copiati $creati contatti nel tuo spazio; $gia c'erano già." }
    }

    /** esito di aggiorna(). */
    data class Esito(
        val riuscito: Boolean,
        val messaggio: String = "",
        val trovati: Int = 0,
        val daVerificare: Boolean = false,
    )

    /** il paese per i numeri: dalla SIM, dalla rete o dalla lingua; IT se nessuno. */
        private fun paese(ctx: Context): String {
        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        /**
         * The order is SIM, then network, then locale. The first non-blank value wins, and the
         * locale country can be empty.
         */
        val iso = listOf(tm?.simCountryIso, tm?.networkCountryIso, Locale.getDefault().country)
            .firstOrNull { !it.isNullOrBlank() }
        return iso?.uppercase() ?: "IT"
    }

    /** il numero in forma internazionale (E.164), o null se non si riesce. */
    fun normalizza(grezzo: String, paese: String): String? {
        val s = grezzo.trim()
        // formatNumberToE164 returns null for input it can't place. The manual fallback below only
        // accepts an explicit "+" or "00" prefix.
        PhoneNumberUtils.formatNumberToE164(s, paese)?.let { return it }
        val cifre = s.filter { it.isDigit() }
        return when {
            // E.164 allows up to 15 digits. With "00" the range is two wider because those two
            // zeros are dropped: "0039 333 1234567" has 14 digits and becomes "+393331234567".
            s.startsWith("+") && cifre.length in 8..15 -> "+$cifre"
            // 00 vale come +
            s.startsWith("00") && cifre.length in 10..17 -> "+${cifre.drop(2)}"
            else -> null
        }
    }

    /**
     * foto is the thumbnail URI as a string, or empty.
     */
    private class Contatto(val nome: String, val foto: String)

    // i numeri della rubrica del telefono, normalizzati, col nome e l'URI della miniatura
    private fun contatti(ctx: Context): Map<String, Contatto> {
        val paese = paese(ctx)
        val out = LinkedHashMap<String, Contatto>()
        ctx.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
            ),
            null, null, null,
        )?.use { c ->
            while (c.moveToNext()) {
                // Rows with no number, or one that can't be normalized, are skipped.
                val numero = normalizza(c.getString(0) ?: continue, paese) ?: continue
                val nome = c.getString(1)?.takeIf { it.isNotBlank() } ?: numero
                val uri = c.getString(2) ?: ""
                // When two contacts share a number, the first one read keeps it.
                out.putIfAbsent(numero, Contatto(nome, uri))
            }
        }
        return out
    }

    fun aggiorna(ctx: Context, forziere: Forziere): Esito {
        val conVersa = usaLoSpazio(ctx)
        // Without the contacts permission, an update is still possible if the space provides the
        // address book.
        if (!haIlPermesso(ctx) && !conVersa) return Esito(false, "Manca il permesso di leggere i contatti.")
        // i contatti del telefono prevalgono; lo spazio riempie il resto
        val locali = LinkedHashMap<String, Contatto>()
        if (haIlPermesso(ctx)) {
            val numeri = runCatching { contatti(ctx) }.getOrElse { return Esito(false, "Non riesco a leggere i contatti.") }
            locali.putAll(numeri)
        }
        // putIfAbsent lets phone contacts win over the space. A failure reading the space is only
        // logged and the update goes on.
        if (conVersa) runCatching { for ((n, nome) in delloSpazio(forziere)) locali.putIfAbsent(n, Contatto(nome, "")) }
            .onFailure { android.util.Log.w("FroWay", "rubrica dello spazio non letta", it) }
        val r = runCatching {
            JSONObject(Spazio.chiama(forziere, "chat_rubrica_dichiara",
                JSONObject().put("numeri", JSONArray(locali.keys))))
        }.getOrElse { e ->
            return Esito(false, if (e is Spazio.NonAutorizzato) "Le chiavi d'accesso non valgono più. Esci e rientra."
                else "Non riesco a raggiungere il tuo spazio.")
        }
            // The flag is saved before the ok check, so it is kept even when the server refuses.
            prefs(ctx).edit().putBoolean("da_verificare", r.optBoolean("da_verificare")).apply()
        if (!r.optBoolean("ok"))
            // The error text is looked for under both "errore" and "error".
            return Esito(false, r.optString("errore").ifBlank { r.optString("error").ifBlank { "Il server non ha risposto come atteso." } },
                                daVerificare = r.optBoolean("da_verificare"))

        val trovati = r.optJSONArray("trovati") ?: JSONArray()
        val out = JSONArray()
        for (i in 0 until trovati.length()) {
            val o = trovati.getJSONObject(i)
            val numero = o.optString("numero")
            val dispositivi = o.optJSONArray("dispositivi") ?: continue
            val lista = (0 until dispositivi.length())
                .map { Persona.dispositivo(dispositivi.getJSONObject(it)) }
                .filter { it.deviceId.isNotBlank() && it.chiavePubblica.isNotBlank() }
            if (lista.isEmpty()) continue
            val id = numero.filter { it.isDigit() }
            // il nome del contatto, o il numero se non c'è
            val nome = locali[numero]?.nome ?: numero
            val foto = (locali[numero]?.foto).orEmpty()
            out.put(Persona(id, nome, numero, lista, foto).json())
        }

        // se le chiavi di qualcuno con cui si è già scritto sono cambiate,
        // lo si dice nella sua chat
        runCatching {
            // This reads the saved list before the save further down overwrites it, so "prima"
            // holds the previous keys. Moving this block after the save would compare the new list
            // with itself and never warn.
            val oggi = persone(ctx).associateBy { it.id }
            for (i in 0 until out.length()) {
                val nuova = Persona.da(out.getJSONObject(i))
                val prima = oggi[nuova.id] ?: continue
                val vecchie = prima.dispositivi.map { it.chiavePubblica }.toSet()
                val ora = nuova.dispositivi.map { it.chiavePubblica }.toSet()
                // The warning is given only if keys were known before and there is already a
                // conversation with this person.
                if (vecchie.isNotEmpty() && ora != vecchie && PersonaChat.messaggi(ctx, nuova.id).isNotEmpty()) {
                    eu.taldevo.froway.Posta.notaDiSistema(ctx, nuova.id,
                        "🔒 La chiave di sicurezza di ${nuova.nome} è cambiata: ha un telefono nuovo o ha reinstallato l'app. "
                        + "Per essere certi di parlarvi, confrontate di nuovo le impronte dalle info del contatto.")
                }
            }
        }

        runCatching {
            val visti = (0 until out.length()).map { out.getJSONObject(it).optString("id") }.toSet()
            // This also reads the previous list, before the save. It catches people who dropped
            // out of both the server reply and the phone contacts. If they already have messages,
            // they become strangers with their last known devices, so their chats stay reachable.
            val daRecuperare = letti(ctx, K_PERSONE).filterNot { p ->
                p.id in visti || locali.keys.any { it.filter { c -> c.isDigit() } == p.id }
            }.filter { PersonaChat.messaggi(ctx, it.id).isNotEmpty() }  // solo chi ha già dei messaggi
            for (p in daRecuperare) aggiungiAltro(ctx, "+${p.id}", p.dispositivi)
        }

        // If the server sends no "mio", the previously saved number is kept.
        prefs(ctx).edit()
            .putString(K_PERSONE, out.toString())
            .putLong(K_QUANDO, System.currentTimeMillis())
            .putString(K_MIO, r.optString("mio").ifBlank { mioNumero(ctx) })
            .apply()

        // Libera dalle “conversazioni con sconosciuti” chi ora e' nella rubrica.
        runCatching { liberaDagliAltri(ctx, persone(ctx).flatMap { p -> p.dispositivi.map { it.deviceId } }.toSet()) }

        // gli sconosciuti si ricontrollano ogni 6 ore, o dopo un aggiornamento dell'app
        runCatching {
            val ora = System.currentTimeMillis()
            val conosciuti = altri(ctx).flatMap { p -> p.dispositivi.map { it.deviceId } }
            // lastUpdateTime changes when the app is updated, which forces a new check even inside
            // the six hours. If it can't be read, 0 is used.
            val versione = runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).lastUpdateTime }.getOrDefault(0L)
            // The check runs only if there are strangers with devices, and only every six hours or
            // after an app update.
            if (conosciuti.isNotEmpty() && (ora - prefs(ctx).getLong("altri_il", 0L) > 6 * 3_600_000L
                          || prefs(ctx).getLong("altri_install", 0L) != versione)) {
                // The time and install stamp are written before the call. A failing chi()
                // therefore waits for the next six-hour window instead of retrying on every
                // update.
                prefs(ctx).edit().putLong("altri_il", ora).putLong("altri_install", versione).apply()
                // chi() sends only the first 50 of these devices.
                chi(ctx, forziere, conosciuti)
            }
        }

        // The count is the number of people saved, not the number of numbers sent.
        return Esito(true, trovati = out.length())
    }

    /**
     * This also erases the space setting, your number and the stranger check stamps.
     */
    fun svuota(ctx: Context) { prefs(ctx).edit().clear().apply() }
}
