package eu.taldevo.froway

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * Caricamento immagini per il feed con cache a livelli:
 * 1) bitmap gia' decodificate in memoria (LRU);
 * 2) file su disco gia' scaricati;
 * 3) rete.
 */
object ImmaginiFeed {

    private const val LIMITE_DISCO = 150L * 1024 * 1024 // 150 MB

    /**
     * The limit is in bytes because sizeOf returns byteCount. A 720×720 bitmap at 4 bytes per
     * pixel takes 2,073,600 bytes, so about 12 fit.
     */
    private val memoria = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        override fun sizeOf(k: String, b: Bitmap): Int = b.byteCount
    }

    @Volatile
    private var disco: File? = null
    private val lavoro = Executors.newFixedThreadPool(4)

    private fun nomeFile(indirizzo: String, lato: Int): String {
        val md = MessageDigest.getInstance("SHA-1")
        // The side is part of the hash, so the same address at two sizes gets two separate files.
        val bytes = md.digest("$lato|$indirizzo".toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) } + ".jpg"
    }

    /**
     * Mette l'immagine in [vista] partendo da [indirizzo], scalata a non troppi
     * pixel (`lato`) cosi' non riempie la memoria. Non la imposta se nel frattempo
     * la vista e' stata riciclata.
     */
    fun metti(vista: ImageView, indirizzo: String, lato: Int = 720) {
        val chiave = "$lato|$indirizzo"
        vista.tag = chiave
        memoria.get(chiave)?.let { vista.setImageBitmap(it); return }
        vista.setImageDrawable(null)
        if (!indirizzo.startsWith("https://") && !indirizzo.startsWith("http://")) return

        val dir = disco ?: File(vista.context.filesDir, "myway/img").also { it.mkdirs() }.also { disco = it }
        lavoro.execute {
            val file = File(dir, nomeFile(indirizzo, lato))
            // An unreadable cached file decodes to null and falls back to downloading, which
            // overwrites it.
            val bmp = (if (file.isFile) runCatching { BitmapFactory.decodeFile(file.path) }.getOrNull() else null)
                ?: scarica(indirizzo, lato, file) ?: return@execute
            memoria.put(chiave, bmp)
            vista.post { if (vista.tag == chiave) vista.setImageBitmap(bmp) }
        }
        // ogni tanto libera spazio disco
        if (Math.random() < 0.02) lavoro.execute { pulisciDisco(dir) }
    }

    private fun scarica(indirizzo: String, lato: Int, destinazione: File): Bitmap? = runCatching {
        val c = (URL(indirizzo).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 12000
        }
        val bytes = try { c.inputStream.use { it.readBytes() } } finally { c.disconnect() }
        // decodifica con sottocampionamento per non tenere in memoria l'originale
        val opzioni = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opzioni)
        var s = 1
        // Only the width is used. With a width of 3000 and side 720, s becomes 4, giving 750
        // pixels. If the bounds are unknown, s stays 1.
        while (opzioni.outWidth / (s * 2) >= lato) s *= 2
        val bmp = BitmapFactory.decodeByteArray(bytes, 0,
            bytes.size, BitmapFactory.Options().apply { inSampleSize = s }) ?: return@runCatching null
        // A failed write is ignored, and the decoded bitmap is still returned.
        runCatching { FileOutputStream(destinazione).use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) } }
        bmp
    }.getOrNull()

    /** Se la cartella supera [LIMITE_DISCO] cancella dai più vecchi. */
    private fun pulisciDisco(dir: File) {
        val file = dir.listFiles() ?: return
        var totale = file.sumOf { it.length() }
        if (totale < LIMITE_DISCO) return
        // Oldest files by modification time are deleted first, until the total drops below the
        // limit.
        file.sortedBy { it.lastModified() }.forEach { f ->
            if (totale < LIMITE_DISCO) return
            totale -= f.length(); f.delete()
        }
    }
}
