// STAND-IN: the app's own deposit server at https://deposito.example (the client is
// eu.taldevo.froway.Deposito). A store-and-forward mailbox between devices: devices register and get
// a session token; sealed letters are posted per receiver with a secret, collected, confirmed with
// that secret (then "consegnata") or expired after their minutes; files are uploaded and downloaded;
// key bundles are published and fetched one one-time key at a time; plus the last collection time
// per device, a minimum version, diagnostic uploads, debug requests (a run opens them with
// [DepositoFinto.apriDebug], the app answers) and documents with versions (the editor's save
// callback stores a new one). Channel, doorbell, site and onion actions go to the handlers that
// their areas put in [DepositoFinto.azioni]; without one the deposit answers 501. WebSocket ends
// (sito/filo) go to [DepositoFinto.fili].
package eu.taldevo.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.net.URL
import java.util.UUID

object DepositoFinto {
    const val HOST = "deposito.example"

    /** Handlers of the other areas, by first path segment ("canale", "campanello", "sito", "cipolle"):
     *  (device id, action, body) -> reply. */
    val azioni = HashMap<String, (String, String, JSONObject) -> JSONObject>()

    /** WebSocket ends of the other areas, by path ("sito/filo"): device id -> the 101 answer. */
    val fili = HashMap<String, (String) -> Risposta>()

    /** Lowest accepted versionCode; a run may raise it. */
    @Volatile var minima = 0

    private class Dispositivo(val id: String, var chiave: String, var email: String, var nome: String) {
        var tornato = 0L
        var sveglie = 0
    }

    private class Lettera(val id: Int, val da: String, val a: String, val busta: String, val segreto: String,
                          val segnale: Boolean, val file: Int, val scade: Long) {
        var consegnata = false
    }

    private class Mazzo(var pacco: JSONObject, val usa: ArrayList<JSONObject>, val usaV2: ArrayList<JSONObject>)

    private class Documento(val dispositivo: String, val nome: String, val server: String, val chiave: String) {
        val versioni = arrayListOf<ByteArray>()
    }

    private val dispositivi = HashMap<String, Dispositivo>()
    private val gettoni = HashMap<String, String>()
    private val lettere = LinkedHashMap<Int, Lettera>()
    private val file = HashMap<Int, ByteArray>()
    private val mazzi = HashMap<String, Mazzo>()
    private val diagnosi = HashMap<String, JSONArray>()
    private val debug = LinkedHashMap<Int, JSONObject>()
    private val documenti = HashMap<String, Documento>()
    private val domande = HashMap<String, Int>()
    private var contatore = 0

    fun avvia() = Server.sito(HOST) { r -> NodiFinti.risposta(r) ?: synchronized(this) { gestisci(r) } }

    /** Opens a support request for a device; the app finds it with debugRichiesta. */
    @Synchronized fun apriDebug(dispositivo: String, nota: String): Int {
        val id = ++contatore
        debug[id] = JSONObject().put("id", id).put("dispositivo", dispositivo).put("nota", nota).put("aperta", true)
        return id
    }

    /** The request as the app left it: {aperta, invia, stato, righe, versione}. */
    @Synchronized fun debug(id: Int): JSONObject? = debug[id]?.let { JSONObject(it.toString()) }

    @Synchronized fun righeDiagnosi(dispositivo: String): JSONArray = JSONArray((diagnosi[dispositivo] ?: JSONArray()).toString())

    /** How many times a device asked for its open debug request. */
    @Synchronized fun domandeDebug(dispositivo: String): Int = domande[dispositivo] ?: 0

    /** How many pushes the deposit asked for this device. */
    @Synchronized fun sveglie(dispositivo: String): Int = dispositivi[dispositivo]?.sveglie ?: 0

    /** The keys the deposit shows for a phone, as its onion face answers too: {ok, identita, v2}, or nessuno. */
    @Synchronized fun chiavi(di: String): JSONObject = mazzi[di]?.let { JSONObject().put("ok", true)
        .put("identita", it.pacco.optString("identita")).putOpt("v2", it.pacco.optJSONObject("v2")) }
        ?: JSONObject().put("ok", false).put("nessuno", true)

    private fun errore(testo: String, codice: Int) = Risposta.json(JSONObject().put("ok", false).put("errore", testo), codice)

    private fun ok(j: JSONObject = JSONObject()) = Risposta.json(j.put("ok", j.optBoolean("ok", true)))

    private fun gestisci(r: Richiesta): Risposta {
        val parti = r.percorso.trim('/').split('/')
        val ora = System.currentTimeMillis()
        when (parti[0]) {
            "salute" -> return Risposta.json(JSONObject().put("ok", true).put("dispositivi", dispositivi.size))
            "versione" -> return ok(JSONObject().put("minima", minima))
            "registra" -> {
                val j = r.json()
                val id = j.optString("dispositivo")
                if (!id.matches(Regex("[0-9A-Za-z-]{8,64}"))) return errore("dispositivo non valido", 400)
                val d = dispositivi.getOrPut(id) { Dispositivo(id, "", "", "") }
                d.chiave = j.optString("chiave"); d.email = j.optString("email"); d.nome = j.optString("nome")
                val g = UUID.randomUUID().toString()
                gettoni[g] = id
                return ok(JSONObject().put("gettone", g))
            }
            // The editor's document server calls back without a session: the key in the address is enough.
            "documenti" -> if (parti.size == 3 && r.query["k"] != null) return documento(parti[1], parti[2], r)
        }
        val io = gettoni[r.intestazione("Authorization").orEmpty().removePrefix("Bearer ")]
            ?: return errore("sessione sconosciuta", 401)
        fili[r.percorso.trim('/')]?.let { return it(io) }
        if (parti[0] in setOf("lettere", "conferma", "posa", "stato", "diagnosi", "debug")) {
            val chi = r.json().optString("dispositivo", r.json().optString("da", io))
            if (chi != io) return errore("non sei quel telefono", 403)
        }
        return when (parti[0]) {
            "lettere" -> {
                dispositivi[io]?.tornato = ora
                val a = JSONArray()
                lettere.values.filter { it.a == io && !it.consegnata && it.scade > ora }
                    .forEach { a.put(JSONObject().put("id", it.id).put("da", it.da).put("busta", it.busta)) }
                ok(JSONObject().put("lettere", a))
            }
            "conferma" -> {
                val v = r.json().optJSONArray("voci") ?: JSONArray()
                var n = 0
                for (i in 0 until v.length()) {
                    val l = lettere[v.getJSONObject(i).optInt("id")] ?: continue
                    if (l.a == io && l.segreto == v.getJSONObject(i).optString("segreto") && !l.consegnata) { l.consegnata = true; n++ }
                }
                ok(JSONObject().put("confermate", n))
            }
            "posa" -> {
                val j = r.json()
                val a = dispositivi[j.optString("a")] ?: return errore("il destinatario non ritira qui", 404)
                if (j.optString("busta").isEmpty() || j.optString("segreto").isEmpty()) return errore("busta o segreto mancanti", 400)
                val f = j.optInt("file")
                if (f != 0 && f !in file) return errore("file sconosciuto", 404)
                val l = Lettera(++contatore, io, a.id, j.getString("busta"), j.getString("segreto"), j.optBoolean("segnale"),
                    f, ora + j.optInt("minuti", 7 * 24 * 60) * 60_000L)
                lettere[l.id] = l
                if (j.optBoolean("sveglia")) a.sveglie++
                ok(JSONObject().put("id", l.id))
            }
            "ritirano" -> {
                val d = r.json().optJSONArray("dispositivi") ?: JSONArray()
                ok(JSONObject().put("ritirano", JSONArray((0 until d.length()).map { d.getString(it) }.filter { it in dispositivi })))
            }
            "stato" -> {
                val ids = r.json().optJSONArray("ids") ?: JSONArray()
                val s = JSONObject()
                for (i in 0 until ids.length()) {
                    val l = lettere[ids.optInt(i)]?.takeIf { it.da == io } ?: continue
                    s.put(l.id.toString(), JSONObject().put("consegnata", l.consegnata).put("scaduta", !l.consegnata && l.scade <= ora))
                }
                ok(JSONObject().put("stato", s))
            }
            "tornato" -> {
                val d = r.json().optJSONArray("dispositivi") ?: JSONArray()
                val t = (0 until d.length()).maxOfOrNull { dispositivi[d.getString(it)]?.tornato ?: 0L } ?: 0L
                ok(JSONObject().put("tornato", t).put("adesso", ora))
            }
            "file" -> if (r.metodo == "POST") {
                val id = ++contatore
                file[id] = r.corpo
                ok(JSONObject().put("id", id))
            } else file[parti.getOrNull(1)?.toIntOrNull()]?.let { Risposta(200, it, "application/octet-stream") }
                ?: errore("file sconosciuto", 404)
            "sigilli" -> sigilli(io, parti.getOrElse(1) { "" }, r.json())
            "diagnosi" -> {
                val righe = r.json().optJSONArray("righe") ?: JSONArray()
                val tutte = diagnosi.getOrPut(io) { JSONArray() }
                for (i in 0 until righe.length()) tutte.put(righe.get(i))
                ok(JSONObject().put("righe", tutte.length()))
            }
            "debug" -> {
                val j = r.json()
                if (parti.getOrNull(1) == "richiesta") {
                    domande.merge(io, 1, Int::plus)
                    val d = debug.values.firstOrNull { it.optString("dispositivo") == io && it.optBoolean("aperta") }
                    ok(JSONObject().put("richiesta", d?.let { JSONObject().put("id", it.getInt("id")).put("nota", it.optString("nota")) }))
                } else {
                    val d = debug[j.optInt("id")]?.takeIf { it.optString("dispositivo") == io } ?: return errore("richiesta sconosciuta", 404)
                    d.put("aperta", false).put("invia", j.optBoolean("invia")).put("stato", j.optJSONObject("stato"))
                        .put("righe", j.optJSONArray("righe")).put("versione", j.optString("versione"))
                    ok()
                }
            }
            "documenti" -> if (parti.size == 1) {
                val id = (++contatore).toString()
                val d = Documento(io, r.query["nome"].orEmpty(), r.query["server"].orEmpty(), UUID.randomUUID().toString())
                d.versioni += r.corpo
                documenti[id] = d
                val base = "https://$HOST/documenti/$id"
                ok(JSONObject().put("id", id).put("file", "$base/file?k=${d.chiave}").put("salva", "$base/salva?k=${d.chiave}"))
            } else documento(parti[1], parti.getOrElse(2) { "" }, r, io)
            else -> {
                val gestore = azioni[parti[0]] ?: return errore("${parti[0]}: non servito qui", 501)
                val corpo = if (r.corpo.isEmpty()) JSONObject() else r.json()
                runCatching { ok(gestore(io, parti.drop(1).joinToString("/"), corpo)) }
                    .getOrElse { errore(it.message ?: "errore", 400) }
            }
        }
    }

    /** Key bundles: stato, pubblica, prendi (with one one-time key), prendi_v2, v2. */
    private fun sigilli(io: String, azione: String, j: JSONObject): Risposta {
        val di = j.optString("di")
        return when (azione) {
            "stato" -> {
                val m = mazzi[io]
                ok(JSONObject().put("pubblicato", m != null).put("in_deposito", m?.usa?.size ?: 0)
                    .put("v2", m?.pacco?.has("v2") == true).put("in_deposito_v2", m?.usaV2?.size ?: 0))
            }
            "pubblica" -> {
                val pacco = j.optJSONObject("pacco") ?: return errore("manca il pacco", 400)
                val m = mazzi[io]
                // A new identity starts a new deck; the same one adds to it.
                val stesso = m != null && m.pacco.optString("identita") == pacco.optString("identita")
                val nuovo = if (stesso) m!!.also { it.pacco = pacco } else Mazzo(pacco, arrayListOf(), arrayListOf())
                val u = j.optJSONArray("usa_e_getta") ?: JSONArray()
                for (i in 0 until u.length()) nuovo.usa += u.getJSONObject(i)
                val v = j.optJSONArray("usa_e_getta_v2") ?: JSONArray()
                for (i in 0 until v.length()) nuovo.usaV2 += v.getJSONObject(i)
                mazzi[io] = nuovo
                ok(JSONObject().put("in_deposito", nuovo.usa.size).put("in_deposito_v2", nuovo.usaV2.size))
            }
            "prendi" -> {
                val m = mazzi[di] ?: return ok(JSONObject().put("ok", false).put("nessuno", true).put("errore", "nessun mazzo"))
                ok(JSONObject().put("pacco", m.pacco).put("usa", m.usa.removeFirstOrNull()))
            }
            "prendi_v2", "v2" -> {
                val m = mazzi[di]
                val v2 = m?.pacco?.optJSONObject("v2")
                    ?: return ok(JSONObject().put("ok", false).put("nessuno", true).put("errore", "nessuna chiave v2"))
                val r = JSONObject().put("identita", m.pacco.optString("identita")).put("v2", v2)
                if (azione == "prendi_v2") r.put("usa", m.usaV2.removeFirstOrNull())
                ok(r)
            }
            else -> errore("sigilli: azione sconosciuta", 404)
        }
    }

    /** A document: versione, file (the latest), salva (the editor's callback: status 2 or 6 brings a new version). */
    private fun documento(id: String, cosa: String, r: Richiesta, io: String? = null): Risposta {
        val d = documenti[id] ?: return errore("documento sconosciuto", 404)
        if (if (io == null) r.query["k"] != d.chiave else io != d.dispositivo) return errore("non e' tuo", 403)
        return when (cosa) {
            "versione" -> ok(JSONObject().put("versione", d.versioni.size - 1))
            "file" -> Risposta(200, d.versioni.last(), "application/octet-stream")
            "salva" -> {
                val j = r.json()
                if (j.optInt("status") == 2 || j.optInt("status") == 6) {
                    d.versioni += runCatching { URL(j.getString("url")).readBytes() }
                        .getOrElse { return Risposta.json(JSONObject().put("error", 1)) }
                }
                Risposta.json(JSONObject().put("error", 0))
            }
            else -> errore("documenti: $cosa?", 404)
        }
    }
}
