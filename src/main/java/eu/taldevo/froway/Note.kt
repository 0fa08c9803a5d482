package eu.taldevo.froway

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Le note: tenute in un solo file JSON nella cartella dell'app, con i file
 * degli allegati in una sottocartella.
 */
object Note {

    // ── dove stanno ────────────────────────────────────────────────────────
    private fun cartella(ctx: Context): File = File(ctx.filesDir, "note").apply { mkdirs() }

    /** Dove finiscono i file allegati. */
    fun cartellaAllegati(ctx: Context): File = File(cartella(ctx), "allegati").apply { mkdirs() }

    private fun file(ctx: Context) = File(cartella(ctx), "note.json")

    // ── la nota, com'è scritta nel file ────────────────────────────────────
    /** Una nota, scritta a mano o nata da un post. */
    class Nota(
        val id: Long,
        val quando: Long,
        val tipo: String,
        val testo: String,
        val contatti: List<String> = emptyList(),
        val allegati: List<Allegato> = emptyList(),
        val post: Post? = null,
        /** id delle note già scritte sullo stesso post quando è nata questa */
        val precedenti: List<Long> = emptyList(),
    ) {
        /** like, commento: non sono scritte a mano */
        val automatica get() = tipo == "like" || tipo == "commento"

        // A null post is passed to put, which leaves out the "post" key; reading it back gives a
        // null post again.
        fun json(): JSONObject = JSONObject()
            .put("id", id)
            .put("quando", quando)
            .put("tipo", tipo)
            .put("testo", testo)
            .put("contatti", JSONArray(contatti))
            .put("allegati", JSONArray(allegati.map { a -> a.json() }))
            .put("post", post?.json())
            .put("precedenti", JSONArray(precedenti))

        companion object {
            // Missing fields read as 0, "" or an empty list; entries in "allegati" that aren't
            // objects are skipped.
            fun da(j: JSONObject) = Nota(
                id = j.optLong("id"),
                quando = j.optLong("quando"),
                tipo = j.optString("tipo"),
                testo = j.optString("testo"),
                contatti = j.optJSONArray("contatti")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty(),
                allegati = j.optJSONArray("allegati")?.let { a ->
                    (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { Allegato.da(it) }
                }.orEmpty(),
                post = Post.da(j.optJSONObject("post")),
                precedenti = j.optJSONArray("precedenti")?.let { a ->
                    (0 until a.length()).map { a.optLong(it) }
                }.orEmpty(),
            )
        }
    }

    /** Un allegato della nota: "dove" è il percorso locale del file. */
    class Allegato(val tipo: String, val dove: String, val nome: String) {
        fun json(): JSONObject = JSONObject()
            .put("tipo", tipo).put("dove", dove).put("nome", nome)

        companion object {
            fun da(j: JSONObject) = Allegato(
                j.optString("tipo"),
                j.optString("dove"),
                j.optString("nome"),
            )
        }
    }

    /** Il post da cui è nata la nota. */
    class Post(val link: String, val titolo: String, val fonte: String, val immagine: String) {
        fun json(): JSONObject = JSONObject()
            .put("link", link).put("titolo", titolo)
            .put("fonte", fonte).put("immagine", immagine)

        companion object {
            fun da(j: JSONObject?): Post? = j?.let { x ->
                Post(x.optString("link"), x.optString("titolo"), x.optString("fonte"), x.optString("immagine"))
            }

            fun di(p: MyWay.Post) = Post(p.link, p.titolo, p.fonte, p.copertina())
        }
    }

    // ── leggere ────────────────────────────────────────────────────────────
    @Synchronized
    fun tutte(ctx: Context): List<Nota> {
        // A missing or unreadable file, or any error while parsing, reads as no notes. The next
        // write then replaces the file with only what it was given.
        val l = try {
            val a = JSONArray(file(ctx).readText())
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { Nota.da(it) }
        } catch (_: Throwable) { emptyList() }
        // Newest first by "quando", so the order inside the file doesn't matter.
        return l.sortedByDescending { it.quando }
    }

    /** Scrittura atomica: file provvisorio e poi il giro. */
    @Synchronized
    private fun scrivi(ctx: Context, l: List<Nota>) {
        val f = file(ctx)
        // The full JSON goes to "note.json.tmp" first and then takes the place of note.json by
        // rename, so the old file stays intact until the new text is complete.
        val tmp = File(f.path + ".tmp")
        tmp.writeText(JSONArray(l.map { n -> n.json() }).toString())
        tmp.renameTo(f)
    }

    /**
     * Reads and parses the whole file on each call.
     */
    fun nota(ctx: Context, id: Long): Nota? = tutte(ctx).find { it.id == id }

    /** Aggiunge o sostituisce (stesso id = modifica). */
    @Synchronized
    fun salva(ctx: Context, n: Nota) {
        // Dropping any note with the same id before appending keeps ids unique in the file.
        scrivi(ctx, tutte(ctx).filter { it.id != n.id } + n)
    }

    /** Cancella la nota e i file dei suoi allegati (solo quelli nella cartella degli allegati). */
    @Synchronized
    fun togli(ctx: Context, id: Long) {
        // Only files under the attachments folder are deleted; paths elsewhere are left on disk.
        // Files go before the note is removed from the list.
        nota(ctx, id)?.allegati
            ?.filter { it.dove.startsWith(cartellaAllegati(ctx).path) }
            ?.forEach { File(it.dove).delete() }
        scrivi(ctx, tutte(ctx).filter { it.id != id })
    }

    // ── da un post ─────────────────────────────────────────────────────────
    /** Tutte le note scritte su quel post, di qualunque tipo. */
    fun delPost(ctx: Context, link: String): List<Nota> =
        if (link.isBlank()) emptyList() else tutte(ctx).filter { it.post?.link == link }

    /** id diversi anche se due nascono nello stesso millisecondo */
    private fun nuovoId() = System.currentTimeMillis() * 1000 + (Math.random() * 1000).toLong()

    /**
     * Una nota nata da un post: porta con sé gli id delle note già scritte
     * su quel post.
     */
    fun daPost(ctx: Context, tipo: String, p: MyWay.Post, testo: String = "") {
        // Taken before saving, so the new note's own id is never in its "precedenti".
        val prec = delPost(ctx, p.link).map { it.id }
        salva(ctx, Nota(nuovoId(), System.currentTimeMillis(), tipo, testo,
            post = Post.di(p), precedenti = prec))
    }

    /** Toglie il salvataggio di un post: via tutte le sue note di tipo "salvata". */
    fun togliSalvata(ctx: Context, link: String) {
        // Each removal reads and rewrites the whole file again.
        delPost(ctx, link).filter { it.tipo == "salvata" }.forEach { togli(ctx, it.id) }
    }

    /** Una nota scritta a mano (eventualmente con allegati già salvati). */
    fun nuova(testo: String, contatti: List<String>, allegati: List<Allegato>) = Nota(
        nuovoId(), System.currentTimeMillis(), "manuale", testo, contatti, allegati,
    )
}
