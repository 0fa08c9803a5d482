package eu.taldevo.froway

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import org.json.JSONObject
import java.util.Locale

/**
 * Apre un documento del telefono nell'editor web di Euro Office e, quando il
 * server ne segnala una nuova versione, la riscrive sullo stesso file da cui
 * era partito.
 */
class EditorDocumentoActivity : Activity() {

    // Dopo la chiusura il controllo delle versioni va avanti ancora per poco.
    @Volatile private var chiuso = false
    @Volatile private var chiusoIl = 0L
    @Volatile private var versione = 0
    @Volatile private var occupato = false
    private var web: WebView? = null
    private var id = ""
    private val orologio = Handler(Looper.getMainLooper())

    override fun onCreate(salvato: Bundle?) {
        super.onCreate(salvato)
        // Without a document URI there is nothing to open or write back, so the activity closes at
        // once.
        val documento = intent.data ?: return finish()
        val nome = intent.getStringExtra(NOME).orEmpty().ifBlank { "documento" }
        val attesa = Stile.nota(this, "Preparo «$nome»…")
        attesa.setPadding(Stile.dp(this, 24), Stile.dp(this, 40), Stile.dp(this, 24), 0)
        setContentView(attesa)
        val contesto = applicationContext
        Thread {
            val esito = runCatching {
                val byte = contentResolver.openInputStream(documento)?.use { it.readBytes() }
                    ?: error("non riesco a leggere il file")
                Deposito.pronto(contesto)
                Deposito.documentoCarica(nome, byte, Documenti.server(contesto))
            }
            runOnUiThread {
                // Se l'Activity è già in chiusura il risultato si scarta.
                if (isFinishing || chiuso) return@runOnUiThread
                esito.onSuccess {
                id = it.optString("id")
                    mostra(nome, it.optString("file"), it.optString("salva"))
                }.onFailure {
                    attesa.text = "Non riesco ad aprire il documento: ${it.message}"
                }
            }
        }.start()
    }

    private fun mostra(nome: String, file: String, salva: String) {
        val contesto = applicationContext
        // The type is the text after the last dot, lowercased: "Nota.DOCX" gives "docx", and a
        // name without a dot gives "".
        val tipo = nome.substringAfterLast('.', "").lowercase(Locale.ROOT)
        val config = JSONObject()
            .put("document", JSONObject()
                .put("fileType", tipo).put("key", "$id-0").put("title", nome)
                .put("url", file)
                // I PDF si aprono in sola lettura.
                .put("permissions", JSONObject()
                    .put("edit", Documenti.tipo(tipo) != "pdf")
                    .put("download", true)))
            .put("documentType", Documenti.tipo(tipo)).put("type", "mobile")
            .put("editorConfig", JSONObject()
                .put("callbackUrl", salva).put("mode", "edit").put("lang", "it")
                .put("user", JSONObject().put("id", "froway").put("name", "FroWay"))
                .put("customization", JSONObject()
                    .put("forcesave", true).put("compactHeader", true)))
        // Se è impostato un token, la configurazione viene firmata.
        if (Documenti.token(contesto).isNotBlank()) {
            // The signature is computed only after every other field has been set.
            config.put("token", Documenti.firma(config, Documenti.token(contesto)))
        }
        val eurooffice = Documenti.server(contesto)
        val pagina = """<!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1">
            <style>html,body,#e{margin:0;height:100%;width:100%}</style>
            <script src="$eurooffice/web-apps/apps/api/documents/api.js"></script></head>
            <body><div id="e"></div><script>new DocsAPI.DocEditor("e", $config);</script></body></html>"""
        val vista = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webChromeClient = WebChromeClient()
            webViewClient = WebViewClient()
        }
        web = vista
        setContentView(vista)
        // La pagina ha come origine il server di Euro Office.
        vista.loadDataWithBaseURL("$eurooffice/", pagina, "text/html", "utf-8", null)
        // Polling starts only here, once id has been set from the server's reply.
        controlla()
    }

    /**
     * Ogni quattro secondi chiede al server la versione del documento; quando
     * cresce, scarica il file e lo scrive sullo stesso punto del telefono.
     */
    private fun controlla() {
        orologio.postDelayed({
            // Dopo la chiusura si controlla ancora per 90 secondi, poi si smette.
            if (chiuso && System.currentTimeMillis() - chiusoIl > 90_000) return@postDelayed
            val contesto = applicationContext
            // Returning here does not reschedule, so the loop ends for good.
            val documento = intent.data ?: return@postDelayed
            if (!occupato) { occupato = true; Thread {
                // A failed version query falls back to the last known version, so an error never
                // looks like a new version.
                val corrente = runCatching { Deposito.documentoVersione(id) }.getOrNull() ?: versione
                if (corrente > versione) {
                    val salvato = runCatching {
                        val studente = Deposito.documentoPrendi(id)
                        // Mode "wt" truncates first, so a shorter new version leaves no bytes of
                        // the old one behind.
                        contesto.contentResolver.openOutputStream(documento, "wt")
                            ?.use { it.write(studente) } ?: error("file non scrivibile")
                    }
                    // The version advances even when the phone write failed, so that version is
                    // not fetched again; only a later save retries.
                    versione = corrente
                    orologio.post {
                        Lingua.toast(
                            contesto,
                            salvato.fold({ "Salvato sul telefono." }) { "Salvato su Euro Office, ma non sul telefono: ${it.message}" },
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
                occupato = false
            }.start() }
            // The next tick is queued straight away; while a check is still running, the tick skips
            // it, so a slow download is not fetched twice.
            controlla()
        }, 4000)
    }

    override fun onDestroy() {
        // Segna l'ora di chiusura: il controllo delle versioni prosegue ancora
        // per poco, poi si ferma da solo.
        chiuso = true
        chiusoIl = System.currentTimeMillis()
        web?.run {
            loadUrl("about:blank")
            destroy()
        }
        web = null
        super.onDestroy()
    }

    companion object {
        const val NOME = "nome"
    }
}
