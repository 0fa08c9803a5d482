package eu.taldevo.froway

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.LruCache
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Foto e generici come stream: tetto totale 12 MB, byte() legge a blocchi da 64 KB.
 * Oltre il tetto torno null o -1.
 */
object Media {

    const val TETTO = 12_000_000

    /** Tutto il contenuto in memoria, o null se manca, fallisce o supera il tetto. */
    fun byte(ctx: Context, uri: Uri, tetto: Int = TETTO): ByteArray? = runCatching {
        ctx.contentResolver.openInputStream(uri)?.use { input ->
            val output = ByteArrayOutputStream()
            val buf = ByteArray(64 * 1024)
            do {
                val letti = input.read(buf)
                if (letti < 0) return@use output.toByteArray()
                output.write(buf, 0, letti)
            } while (output.size() <= tetto)
            null
        }
    }.getOrNull()

    /** Come byte() ma verso un file: oltre il tetto, o in caso di errore, cancello il file e torno -1. */
    fun copia(ctx: Context, uri: Uri, in_: File, tetto: Long): Long = runCatching {
        ctx.contentResolver.openInputStream(uri)?.use { input ->
            in_.outputStream().use { output ->
                var totale = 0L
                val buf = ByteArray(256 * 1024)
                while (true) {
                    val letti = input.read(buf)
                    if (letti < 0) break
                    totale += letti
                    // The total is checked before writing, so no block past tetto reaches the
                    // file. The partial file is deleted before returning -1.
                    if (totale > tetto) {
                        in_.delete(); return@runCatching -1L
                    }
                    output.write(buf, 0, letti)
                }
                totale
            }
        } ?: -1L
    }.getOrElse { in_.delete(); -1L }

    /** Cache delle miniature e dei fotogrammi video, pesata in byte. */
    private val miniature = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        // The cache limit counts bitmap bytes, not entries.
        override fun sizeOf(chiave: String, valore: Bitmap) = valore.byteCount
    }

    /** Primo fotogramma di un video, per l'anteprima in chat. */
    fun fotogramma(percorso: String): Bitmap? {
        // The "@video" key keeps video frames apart from thumbnails, which are keyed by side
        // length.
        miniature["$percorso@video"]?.let { return it }
        val bm = runCatching {
            val r = MediaMetadataRetriever()
            try {
                r.setDataSource(percorso)
                r.getFrameAtTime(0)
            } finally {
                r.release()
            }
        }.getOrNull()
        if (bm != null) miniature.put("$percorso@video", bm)
        return bm
    }

    /** Il nome da mostrare in chat: se il provider non me lo dice, mi arrangio col path. */
    fun nome(ctx: Context, uri: Uri): String =
        runCatching {
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"

    fun mime(ctx: Context, uri: Uri): String =
        ctx.contentResolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            )
            ?: "application/octet-stream"

    /** Scalato a LATO_FOTO e ricompresso in JPEG a 82. */
    fun foto(ctx: Context, uri: Uri): ByteArray? = runCatching {
        // This return leaves foto itself, because the runCatching block is inline.
        val bm = decodifica(ctx, uri, LATO_FOTO) ?: return null
        ByteArrayOutputStream().also { bm.compress(Bitmap.CompressFormat.JPEG, 82, it) }.toByteArray()
    }.getOrNull()

    /**
     * Foto profilo: quadrata, ritagliata al centro, al massimo lato x lato e non oltre pesoMassimo byte
     * (qualità JPEG da 82 scendendo fino a 30), altrimenti null.
     */
    fun fotoProfilo(ctx: Context, uri: Uri, lato: Int, pesoMassimo: Int): ByteArray? = runCatching {
        // Decoding at twice lato keeps the centre crop at or above lato in most cases. For
        // example, a 4000x3000 image with lato 256 decodes to 512x384, is cropped to 384 square,
        // then scaled to 256.
        val bm = decodifica(ctx, uri, lato * 2) ?: return null
        val quadrato = minOf(bm.width, bm.height)
        val tagliata = Bitmap.createBitmap(bm, (bm.width - quadrato) / 2, (bm.height - quadrato) / 2, quadrato, quadrato)
        val ridotta = if (quadrato > lato) Bitmap.createScaledBitmap(tagliata, lato, lato, true) else tagliata
        var qualita = 82
        var bytes = ByteArrayOutputStream().also { ridotta.compress(Bitmap.CompressFormat.JPEG, qualita, it) }.toByteArray()
        // Qualities tried in turn are 82, 72, 62, 52, 42, 32 and 22, because the loop runs again
        // while the quality is still above 30. If even the last one is too big, the result is
        // null.
        while (bytes.size > pesoMassimo && qualita > 30) {
            qualita -= 10
            bytes = ByteArrayOutputStream().also { ridotta.compress(Bitmap.CompressFormat.JPEG, qualita, it) }.toByteArray()
        }
        if (bytes.size <= pesoMassimo) bytes else null
    }.getOrNull()

    /** Sticker: lato massimo LATO_STICKER, WebP a 85. */
    fun sticker(ctx: Context, uri: Uri): ByteArray? = runCatching {
        val bm = decodifica(ctx, uri, LATO_STICKER) ?: return null
        val formato = if (Build.VERSION.SDK_INT >= 30) Bitmap.CompressFormat.WEBP_LOSSY
            else @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
        ByteArrayOutputStream().also { bm.compress(formato, 85, it) }.toByteArray()
    }.getOrNull()

    /**
     * Decode sottocampionato per potenze di due fin verso il lato richiesto, poi riduzione esatta
     * e rotazione secondo l'orientamento EXIF.
     */
    private fun decodifica(ctx: Context, uri: Uri, lato: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // A failed bounds decode leaves the width at zero or below, so the content is not treated
        // as an image.
        if (bounds.outWidth <= 0) return null
        var scala = 1
        // Only powers of two whose result stays at or above lato are used. For example, 4000 px
        // with lato 1600 gives scala 2 and about 2000 px, and fattore 0.8 then brings it to 1600.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (scala * 2) >= lato) scala *= 2
        // The stream from the bounds pass is already consumed, so each pass opens a new one.
        val bm = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = scala }) }
            ?: return null
        val gradi = runCatching {
            ctx.contentResolver.openInputStream(uri)?.use {
                when (ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            }
        }.getOrNull() ?: 0f
        val fattore = minOf(1f, lato.toFloat() / maxOf(bm.width, bm.height))
        // With no scaling and no rotation, the decoded bitmap is returned as is, without a copy.
        if (fattore == 1f && gradi == 0f) return bm
        // Scaling comes before rotation, so fattore applies to the unrotated width and height.
        val m = Matrix().apply { postScale(fattore, fattore); postRotate(gradi) }
        return Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, m, true)
    }

    /** Estensione dal nome originale se ha le carte in regola, altrimenti dal mime, altrimenti dal tipo generico o bin. */
    fun estensione(mime: String, nome: String = ""): String {
        val daNome = nome.substringAfterLast('.', "")
        // Only 1 to 5 letters or digits are accepted, for example "foto.JPEG" gives "jpeg".
        // Anything else falls back to the mime type.
        if (daNome.length in 1..5 && daNome.all { it.isLetterOrDigit() }) return daNome.lowercase()
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
            ?: when { mime.startsWith("audio/") -> "m4a"; mime.startsWith("image/") -> "jpg"; else -> "bin" }
    }

    /** Nuovo file sotto chat_media/, con nome da prefisso, ora e un numero a caso. */
    fun nuovoFile(ctx: Context, prefisso: String, estensione: String): File {
        val dir = File(ctx.filesDir, "chat_media").apply { mkdirs() }
        return File(dir, "${prefisso}_${System.currentTimeMillis()}_${(0..9999).random()}.$estensione")
    }

    /** Aprire/condividere: un URI "content" dal nostro FileProvider, niente file file:// fuori casa. */
    fun perUnAltraApp(ctx: Context, file: File): Uri =
        FileProvider.getUriForFile(ctx, ctx.packageName + ".file", file)

    fun peso(byte: Long): String = when {
        // These are decimal units with an Italian decimal comma, for example 1_500_000 gives "1,5
        // MB".
        byte >= 1_000_000 -> String.format(java.util.Locale.ITALY, "%.1f MB", byte / 1_000_000.0)
        // Integer division truncates, so 1_999 shows as "1 kB" and 999_999 as "999 kB".
        byte >= 1_000 -> "${byte / 1_000} kB"
        else -> "$byte B"
    }

    /** Miniatura già sottocampionata al massimo lato, per non tenere in RAM il file a piena dimensione. */
    fun miniatura(percorso: String, lato: Int): Bitmap? {
        // Each side length gets its own cache entry.
        val chiave = "$percorso@$lato"
        miniature[chiave]?.let { return it }
        val bm = runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(percorso, bounds)
            var scala = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / (scala * 2) >= lato) scala *= 2
            BitmapFactory.decodeFile(percorso, BitmapFactory.Options().apply { inSampleSize = scala })
        }.getOrNull()
        if (bm != null) miniature.put(chiave, bm)
        return bm
    }

    /**
     * Per disegnare da file: GIF e WebP animati entrano in AnimatedImageDrawable (si muovono),
     * il resto viene dalla miniatura in cache.
     */
    fun disegno(ctx: Context, percorso: String, lato: Int): Drawable? {
        // ImageDecoder needs API 28. A non-animated result, or any failure, falls through to the
        // cached thumbnail.
        if (Build.VERSION.SDK_INT >= 28 && (percorso.endsWith(".gif", true) || percorso.endsWith(".webp", true))) {
            runCatching {
                val d = ImageDecoder.decodeDrawable(ImageDecoder.createSource(File(percorso)))
                if (d is AnimatedImageDrawable) { d.start(); return d }
            }
        }
        return miniatura(percorso, lato)?.let { BitmapDrawable(ctx.resources, it) }
    }

    private const val LATO_FOTO = 1600
    private const val LATO_STICKER = 512
}
