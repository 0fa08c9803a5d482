package eu.taldevo.froway

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import org.json.JSONObject
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL

/** La rubrica degli endpoint (provider noti) e l'interrogazione /models,
 *  con la chiave se c'è, più il dialogo per scegliere un modello. */
object ModelliAi {

    /** I provider noti, con l'URL di default: nome della rubrica → endpoint. */
    val NOTI = linkedMapOf(
        "OpenRouter" to "https://openrouter.ai/api/v1",
        "OpenAI" to "https://api.openai.com/v1",
        "Anthropic (Claude)" to "https://api.anthropic.com/v1",
        "Groq" to "https://api.groq.com/openai/v1",
        "Google (Gemini)" to "https://generativelanguage.googleapis.com/v1beta/openai",
        "NVIDIA (build)" to "https://integrate.api.nvidia.com/v1",
        "DeepSeek" to "https://api.deepseek.com/v1",
        "Mistral" to "https://api.mistral.ai/v1",
        "Together" to "https://api.together.xyz/v1"
    )

    /** Lo User-Agent delle richieste. */
    val UA: String get() = "FroWay/0.9.425491 (Android)"

    /** Vero se l'host dell'endpoint è locale o di una rete privata. */
    fun locale(endpoint: String): Boolean {
        val h = endpoint.trim().substringAfter("://").substringBefore('/')
            .substringBefore(':').lowercase()
        return h == "localhost" || h.endsWith(".local") || h.startsWith("10.") ||
            h.startsWith("192.168.") || h.startsWith("127.") ||
            Regex("^172\\.(1[6-9]|2\\d|3[01])\\.").containsMatchIn(h)
    }

    /** Accettiamo soltanto HTTPS, più HTTP se la destinazione è locale o LAN. */
    fun indirizzoBuono(endpoint: String): Boolean {
        val e = endpoint.trim()
        return when {
            e.startsWith("https://", ignoreCase = true) -> true
            e.startsWith("http://", ignoreCase = true) -> {
                val h = e.substring(7).substringBefore('/').substringBefore(':').lowercase()
                h == "localhost" || h.endsWith(".local") || h.startsWith("10.") ||
                    h.startsWith("192.168.") || h.startsWith("127.") ||
                    Regex("^172\\.(1[6-9]|2\\d|3[01])\\.").containsMatchIn(h)
            }
            else -> false
        }
    }

    /** Dall'endpoint salvato al nome della rubrica.
     *  null se è un endpoint a mano che la rubrica non conosce. */
    fun nomeDi(endpoint: String): String? {
        val e = endpoint.trim().trimEnd('/')
        return NOTI.entries.firstOrNull { it.value.trimEnd('/') == e }?.key
    }

    /** Un modello del catalogo. `accetta` dice che input regge il
     *  modello ("text", "image", "audio"…).
     *  Prezzi: quelli che il fornitore dichiara, in dollari al milione di
     *  token; -1 = non dichiarato, che è una cosa diversa da 0 = gratis. */
    data class Modello(
        val id: String,
        val accetta: List<String>,
        val contesto: Int,
        val prezzoIn: Double = -1.0,
        val prezzoOut: Double = -1.0
    ) {
        /** Il prezzo come lo si legge, o "non dichiarato" se il catalogo tace. */
        fun prezzo() = when {
            prezzoIn < 0 -> "prezzo non dichiarato dal fornitore"
            prezzoIn == 0.0 && prezzoOut == 0.0 -> "GRATIS"
            else -> "\$%.2f in · \$%.2f out per milione di token".format(prezzoIn, prezzoOut)
        }

        /** La riga della lista: il nome sopra, sotto prezzo, contesto e se
         *  vede le immagini. */
        fun riga(): String = buildString {
            append(id)
            append("\n").append(prezzo())
            if (contesto > 0) append(" · ").append(contesto / 1000).append("k")
            if (accetta.any { it.equals("image", true) }) append(" · vede le immagini")
        }
    }

    /** Interroga <endpoint>/models e restituisce i modelli ordinati per id. */
    fun elenco(endpoint: String, chiave: String): List<Modello> {
        val c = URL("${endpoint.trimEnd('/')}/models").openConnection() as HttpURLConnection
        c.requestMethod = "GET"
        c.connectTimeout = 15000
        c.readTimeout = 60000
        if (chiave.isNotBlank()) c.setRequestProperty("Authorization", "Bearer $chiave")
        c.setRequestProperty("User-Agent", UA)
        val code: Int
        val testo: String
        try {
            code = c.responseCode
            testo = (if (code in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
        } finally {
            c.disconnect()
        }
        // 401/403 qui non sono "la lista non serve": è il fornitore che la
        // chiede solo a chi ha chiave. Si dice chiaro, senza numeri.
        if (code == 401 || code == 403)
            throw RuntimeException("Questo fornitore mostra i modelli solo a chi ha la chiave: salvala e riprova.")
        if (code !in 200..299) throw RuntimeException("Il fornitore ha risposto HTTP $code.")
        val data = JSONObject(testo).optJSONArray("data") ?: return emptyList()
        return (0 until data.length()).mapNotNull { i ->
            val o = data.optJSONObject(i) ?: return@mapNotNull null
            val pesi = o.optJSONObject("architecture")
            val gradi = o.optJSONArray("input_modalities") ?: pesi?.optJSONArray("input_modalities")
            val accetta = if (gradi == null) listOf("text")
                else (0 until gradi.length()).map { gradi.optString(it) }
            // I prezzi per token arrivano quasi sempre come stringhe: li
            // alziamo a milione, che è come si leggono i cataloghi.
            val pr = o.optJSONObject("pricing")
            Modello(
                id = o.optString("id").removePrefix("models/"),
                accetta = accetta,
                contesto = o.optInt("context_window", o.optInt("context_length", 0)),
                prezzoIn = pr?.optString("prompt")?.toDoubleOrNull()?.times(1_000_000) ?: -1.0,
                prezzoOut = pr?.optString("completion")?.toDoubleOrNull()?.times(1_000_000) ?: -1.0
            )
        }.filter { it.id.isNotBlank() }.sortedBy { it.id }
    }

    /** Dialogo con la lista dei modelli e un campo di ricerca; il modello
     *  toccato passa a `preso`. */
    fun scegli(a: Activity, lista: List<Modello>, preso: (Modello) -> Unit) {
        val box = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Stile.dp(a, 16), Stile.dp(a, 8), Stile.dp(a, 16), 0)
        }
        val cerca = EditText(a).apply {
            hint = "Cerca: qwen, flash, gratis…"
            setSingleLine()
        }
        val lv = ListView(a)
        box.addView(cerca)
        box.addView(lv, LinearLayout.LayoutParams(-1, Stile.dp(a, 380)))
        val dlg = Dialogo(a).setTitle("Modelli (${lista.size})")
            .setView(box).setNegativeButton("Annulla", null).create()
        var mostrati = lista
        fun rifai(f: String) {
            val q = f.trim().lowercase()
            // "gratis" filtra per prezzo dichiarato a zero, non per parola nel
            // nome: nessuno scrive "gratis" in "llama-3.3-70b".
            mostrati = if (q.isEmpty()) lista else
                if (q == "gratis" || q == "free") lista.filter { it.prezzoIn == 0.0 && it.prezzoOut == 0.0 }
                else lista.filter { it.id.lowercase().contains(q) }
            lv.adapter = ArrayAdapter(a, android.R.layout.simple_list_item_1,
                mostrati.map { it.riga() })
        }
        rifai("")
        cerca.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = rifai(s?.toString() ?: "")
            override fun beforeTextChanged(s: CharSequence?, a1: Int, a2: Int, a3: Int) {}
            override fun onTextChanged(s: CharSequence?, a1: Int, a2: Int, a3: Int) {}
        })
        lv.setOnItemClickListener { _, _, i, _ -> dlg.dismiss(); mostrati.getOrNull(i)?.let(preso) }
        dlg.show()
    }
}
