/*
 * Lets the user set their Euro Office server address and JWT secret and pick a phone file to open
 * in the editor. The two settings are saved through `Documenti.imposta` only when "Apri un
 * documento" is tapped, right before the system picker opens. When the picker returns, the
 * activity tries to keep read and write access to the file, then starts `EditorDocumentoActivity`
 * with the file's URI and a display name.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.InputType
import android.widget.LinearLayout
import android.widget.Toast

/**
 * Documenti: si sceglie un file del telefono e si apre nell'editor del proprio
 * Euro Office. Qui si imposta anche il server (indirizzo e segreto).
 */
class DocumentiActivity : Activity() {

    override fun onCreate(salvato: Bundle?) {
        super.onCreate(salvato)
        val corpo = pagina("Documenti")
        val dentro = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Stile.dp(this@DocumentiActivity, 16), Stile.dp(this@DocumentiActivity, 16),
                Stile.dp(this@DocumentiActivity, 16), Stile.dp(this@DocumentiActivity, 24))
        }
        corpo.addView(dentro)
        dentro.addView(Stile.nota(this, "Apri un file del telefono nel tuo Euro Office: quando lo salvi, " +
            "la nuova versione torna sullo stesso file."), Stile.margineSotto(this, 14))
        val server = Stile.campo(this, "Indirizzo del server Euro Office (https://…)",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        server.setText(Documenti.server(this))
        dentro.addView(server, Stile.margineSotto(this, 10))
        val segreto = Stile.campo(this, "Segreto JWT del server (se lo usa)",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        segreto.setText(Documenti.token(this))
        dentro.addView(segreto, Stile.margineSotto(this, 14))
        dentro.addView(Stile.bottoneOro(this, "Apri un documento") {
            val indirizzo = server.text.toString().trim()
            // The only check is that the address starts with "http"; it is saved trimmed.
            if (!indirizzo.startsWith("http")) {
                Lingua.toast(this, "Prima l'indirizzo del tuo server Euro Office.", Toast.LENGTH_LONG).show()
                return@bottoneOro
            }
            // Saved before the picker, so the editor reads the values just typed.
            Documenti.imposta(this, indirizzo, segreto.text.toString())
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*"), SCEGLI)
        }, Stile.margineSotto(this, 10))
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(codice: Int, esito: Int, dati: Intent?) {
        super.onActivityResult(codice, esito, dati)
        val documento = dati?.data
        if (codice != SCEGLI || esito != RESULT_OK || documento == null) return
        val scrivo = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // `takePersistableUriPermission` throws when the provider offers no persistable grant;
        // that is ignored, and the grant flags still travel with the editor intent.
        runCatching { contentResolver.takePersistableUriPermission(documento, scrivo) }
        startActivity(Intent(this, EditorDocumentoActivity::class.java).setData(documento).addFlags(scrivo)
            .putExtra(EditorDocumentoActivity.NOME, nome(documento)))
    }

    /**
     * Uses the provider's display name; otherwise it falls back to the text after the last '/' of
     * the last path segment, or an empty string.
     */
    private fun nome(documento: Uri): String = runCatching {
        contentResolver.query(documento, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }.getOrNull() ?: documento.lastPathSegment.orEmpty().substringAfterLast('/')

    private companion object {
        // Request code for the document picker, matched in `onActivityResult`.
        const val SCEGLI = 71
    }
}
