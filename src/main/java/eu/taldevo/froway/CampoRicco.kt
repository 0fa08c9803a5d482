package eu.taldevo.froway

import android.content.Context
import android.net.Uri
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText

import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat

/**
 * Campo di testo che accetta anche le immagini inserite dalla tastiera
 * (WEBP, PNG, GIF, JPEG) e le passa ad `arrivato` con il loro URI e tipo.
 */
internal class CampoRicco(
    ctx: Context,
    private val arrivato: (Uri, String) -> Unit
) : EditText(ctx) {

    override fun onCreateInputConnection(info: EditorInfo): InputConnection? {
        // With no base connection there is nothing to wrap, and the keyboard cannot insert images.
        val conn = super.onCreateInputConnection(info) ?: return null
        // Tells the keyboard which image types this field accepts.
        EditorInfoCompat.setContentMimeTypes(
            info,
            arrayOf("image/webp", "image/png", "image/gif", "image/jpeg")
        )
        return InputConnectionCompat.createWrapper(conn, info) { contenuto, flags, _ ->
            // se la tastiera concede la lettura dell'URI, chiede il permesso
            if (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION != 0) {
                // A failed permission request is ignored; the URI is still passed on.
                runCatching { contenuto.requestPermission() }
            }
            // Falls back to image/webp when the content carries no MIME type.
            val tipo = contenuto.description?.takeIf { it.mimeTypeCount > 0 }?.getMimeType(0)
                ?: "image/webp"
            arrivato(contenuto.contentUri, tipo)
            // True tells the keyboard the content was taken.
            true
        }
    }
}
