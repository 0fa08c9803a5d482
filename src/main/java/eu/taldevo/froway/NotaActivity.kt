/*
 * Lets the user create or reopen a personal note and edit its text, attachments and linked
 * contacts and groups. onCreate loads the note named by the ID extra and copies its contacts and
 * attachments into mutable lists. Every edit changes those lists and then calls disegna, which
 * builds the page again from them. Picked files are copied into the notes folder on a worker
 * thread, and the result is posted back to the UI thread. Nothing is written until salva runs.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Creare o riaprire una nota personale: testo, allegati (file, foto,
 * video, link), contatti e gruppi legati.
 *
 * La scrive l’utente da sé, oppure parte da un post, mostrato in alto.
 */
class NotaActivity : Activity() {

    /**
     * Null means a new note. This decides the page title, whether the delete button appears, and
     * whether salva creates a note or replaces one.
     */
    private var nota: Note.Nota? = null
    private lateinit var campo: EditText
    /**
     * Holds ids of people or groups. It is edited in place and only written out by salva.
     */
    private val contatti = ArrayList<String>()
    private val allegati = ArrayList<Note.Allegato>()

    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        // A missing extra or 0 gives a new note. So does a positive id that Note.nota cannot find.
        val id = intent.getLongExtra(ID, 0L)
        nota = if (id > 0) Note.nota(this, id) else null
        nota?.let {
            contatti.addAll(it.contatti)
            allegati.addAll(it.allegati)
        }
        // Built only once and reused by every redraw, so text typed before adding a contact or
        // attachment is kept.
        campo = EditText(this).apply {
            hint = "Scrivi la nota…"
            setText(nota?.testo ?: "")
            minLines = 4
            gravity = Gravity.TOP
            setTextColor(ContextCompat.getColor(context, R.color.froway_testo))
            setHintTextColor(ContextCompat.getColor(context, R.color.froway_testo_tenue))
        }
        disegna()
    }

    /**
     * Groups are checked first, then people and others. An id that matches nothing shows as "?".
     */
    private fun nomeDi(id: String): String {
        Gruppi.gruppo(this, id)?.nome?.let { return it }
        return (Rubrica.persone(this) + Rubrica.altri(this))
            .firstOrNull { it.id == id }?.nome ?: "?"
    }

    /**
     * Builds a fresh body from nota, contatti and allegati on every call. Each add or remove calls
     * it again instead of patching views.
     */
    private fun disegna() {
        val titolo = when (nota?.tipo) {
            null -> "Nuova nota"
            "like" -> "Mi piace"
            "salvata" -> "Post salvato"
            "commento" -> "Commento"
            else -> "Nota"
        }
        val contenuto = pagina(titolo)
        val corpo = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Stile.dp(context, 16), Stile.dp(context, 8),
                Stile.dp(context, 16), Stile.dp(context, 24))
        }
        fun titoletto(nome: String) = corpo.addView(Stile.etichetta(this, nome).apply {
            setPadding(0, Stile.dp(context, 16), 0, Stile.dp(context, 6))
        })

        // Il post di partenza, se c'è: chiuso, sempre in testa.
        nota?.post?.let { p ->
            titoletto("Il post")
            corpo.addView(voce(
                davanti = simbolo(R.drawable.ic_stella),
                titolo = p.titolo.ifBlank { p.link },
                sotto = p.fonte,
            ) { MyWay.apriSito(this, p.link, p.fonte) })
        }

        // campo is reused across redraws, so it is first detached from its old parent. Adding a
        // view that still has a parent throws IllegalStateException.
        titoletto("Testo")
        (campo.parent as? ViewGroup)?.removeView(campo)
        corpo.addView(campo, LinearLayout.LayoutParams(-1, -2))

        titoletto("Contatti e gruppi")
        contatti.forEach { id ->
            corpo.addView(voce(
                davanti = simbolo(R.drawable.ic_persona),
                titolo = nomeDi(id),
                sotto = "Tocca per aprire la chat · tieni premuto per togliere",
            ) { startActivity(Intent(this, ConversazioneActivity::class.java)
                .putExtra("persona", id)) }.apply {
                // Returning true consumes the long press, so the tap action that opens the chat
                // does not also fire.
                setOnLongClickListener { contatti.remove(id); disegna(); true }
            })
        }
        corpo.addView(Stile.bottoneContorno(this, "＋ Collega contatti o gruppi") { scegliContatti() })

        titoletto("Allegati")
        // The icon comes from the attachment type. Any unknown type gets the paperclip.
        allegati.forEach { a ->
            val icona = when (a.tipo) {
                "immagine" -> "🖼"; "video" -> "🎬"; "link" -> "🔗"; else -> "📎"
            }
            corpo.addView(voce(
                davanti = TextView(this).apply { text = icona; textSize = 20f },
                titolo = a.nome.ifBlank { a.dove },
                sotto = "Tocca per aprire · tieni premuto per togliere",
            ) { apri(a) }.apply {
                // This only drops the attachment from the list. The note changes only when salva
                // runs.
                setOnLongClickListener { allegati.remove(a); disegna(); true }
            })
        }
        corpo.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(Stile.bottoneContorno(context, "📎 File, foto, video") { allegaFile() },
                LinearLayout.LayoutParams(0, -2, 1f))
            addView(Stile.bottoneContorno(context, "🔗 Link") { allegaLink() },
                LinearLayout.LayoutParams(0, -2, 1f)
                    .apply { leftMargin = Stile.dp(context, 8) })
        })

        // Le note precedenti su questo stesso post: si apre e continua.
        val precedenti = nota?.precedenti?.mapNotNull { Note.nota(this, it) }.orEmpty()
        // Ids of earlier notes that Note.nota no longer finds are dropped by mapNotNull, so the
        // section disappears when none remain.
        if (precedenti.isNotEmpty()) {
            titoletto("Prima, su questo post")
            // For example, a note saved on 5 March at 9:07 shows as "5 mar 2024, 09:07" with
            // Italian month names.
            val data = SimpleDateFormat("d MMM yyyy, HH:mm", Locale.ITALIAN)
            precedenti.forEach { p ->
                corpo.addView(voce(
                    davanti = simbolo(R.drawable.ic_file),
                    titolo = when (p.tipo) {
                        "like" -> "♥ Mi piace"
                        "salvata" -> "🔖 Salvato"
                        "commento" -> "💬 " + p.testo.take(60)
                        else -> p.testo.take(60)
                    },
                    sotto = data.format(Date(p.quando)),
                ) { startActivity(Intent(this, NotaActivity::class.java)
                    .putExtra(ID, p.id)) })
            }
        }

        corpo.addView(Stile.bottoneOro(this, "Salva") { salva() },
            LinearLayout.LayoutParams(-1, -2)
                .apply { topMargin = Stile.dp(this@NotaActivity, 20) })
        // nota is non-null inside the dialog because this button is only added for an existing
        // note.
        if (nota != null) corpo.addView(Stile.bottoneContorno(this, "Elimina la nota") {
            Dialogo(this, R.style.Dialogo).setTitle("Eliminare la nota?")
                .setNegativeButton("No", null)
                .setPositiveButton("Elimina") { _, _ ->
                    Note.togli(this, nota!!.id); finish()
                }.show()
        })
        contenuto.addView(corpo)
    }

    private fun salva() {
        val testo = campo.text.toString().trim()
        val vecchia = nota
        if (vecchia == null) {
            // A new note needs text or at least one attachment; linked contacts alone are not
            // enough. An existing note is saved even when empty.
            if (testo.isBlank() && allegati.isEmpty()) {
                Lingua.toast(this, "La nota è vuota.", Toast.LENGTH_SHORT).show(); return
            }
            Note.salva(this, Note.nuova(testo, contatti.toList(), allegati.toList()))
        } else {
            // Keeps id, quando, tipo, post and precedenti, and replaces the text, contacts and
            // attachments with snapshots of the lists.
            Note.salva(this, Note.Nota(vecchia.id, vecchia.quando, vecchia.tipo, testo,
                contatti.toList(), allegati.toList(), vecchia.post, vecchia.precedenti))
        }
        Lingua.toast(this, "Nota salvata.", Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun scegliContatti() {
        val persone = (Rubrica.persone(this) + Rubrica.altri(this))
            .distinctBy { it.id }.map { it.id to it.nome }
        // Groups marked fuori are left out. A group's id comes from comePersona, so it can sit in
        // contatti next to people ids.
        val gruppi = Gruppi.tutti(this).filter { !it.fuori }
            .map { Gruppi.comePersona(this, it).id to "👥 ${it.nome}" }
        val voci: List<Pair<String, String>> = persone + gruppi
        if (voci.isEmpty()) {
            Lingua.toast(this, "Non hai ancora contatti su FroWay.", Toast.LENGTH_SHORT).show(); return
        }
        // Ticks the entries already linked to the note.
        val scelti = BooleanArray(voci.size) { voci[it].first in contatti }
        Dialogo(this, R.style.Dialogo).setTitle("Collega alla nota")
            .setMultiChoiceItems(voci.map { it.second }.toTypedArray(), scelti) { _, i, si ->
                scelti[i] = si }
            .setNegativeButton("Annulla", null)
            .setPositiveButton("Fatto") { _, _ ->
                contatti.clear()
                // contatti is rebuilt in dialog order. An id that was linked but is no longer
                // offered among voci is dropped here.
                voci.forEachIndexed { i, v -> if (scelti[i]) contatti.add(v.first) }
                disegna()
            }.show()
    }

    private fun allegaFile() {
        runCatching {
            // Any file type is allowed. runCatching turns a missing document picker into a toast
            // instead of a crash.
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), ALLEGA)
        }.onFailure { Lingua.toast(this, "Non trovo dove scegliere i file.", Toast.LENGTH_SHORT).show() }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(codice: Int, esito: Int, dati: Intent?) {
        super.onActivityResult(codice, esito, dati)
        // Returns early when there is no data, even before checking the request code and result.
        val uri = dati?.data ?: return
        if (codice != ALLEGA || esito != RESULT_OK) return
        // The copy runs off the UI thread. allegati and the views are touched only in
        // runOnUiThread below.
        Thread {
            runCatching {
                val tipo = contentResolver.getType(uri).orEmpty()
                // Uses the provider's display name if it has one, and "file" if there is no cursor
                // or no row.
                val nome = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME),
                    null, null, null)?.use {
                    if (it.moveToFirst()) it.getString(0) else null
                } ?: "file"
                val genere = when {
                    tipo.startsWith("image/") -> "immagine"
                    tipo.startsWith("video/") -> "video"
                    else -> "file"
                }
                val cartella = Note.cartellaAllegati(this)
                // The name is cleaned, cut to 80 characters and given a millisecond prefix, so two
                // picks of the same file get different copies. For example, "foto 1.jpg" becomes
                // "<millis>-foto_1.jpg".
                val copia = File(cartella,
                    System.currentTimeMillis().toString() + "-" +
                        nome.replace(Regex("[^A-Za-z0-9._-]"), "_").take(80))
                // If no stream can be opened, !! throws inside runCatching, and the user gets the
                // failure toast.
                contentResolver.openInputStream(uri)!!.use { ins ->
                    copia.outputStream().use { out -> ins.copyTo(out) }
                }
                // The attachment points to the private copy, not the original uri, so it stays
                // readable after the picker's permission lapses.
                Note.Allegato(genere, copia.path, nome)
            }.let { risultato ->
                runOnUiThread {
                    risultato.onSuccess { allegati.add(it); disegna() }
                        .onFailure { Lingua.toast(this, "Non sono riuscito ad allegarlo.", Toast.LENGTH_SHORT).show() }
                }
            }
        }.start()
    }

    private fun allegaLink() {
        val dove = EditText(this).apply { hint = "https://…"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI }
        Dialogo(this, R.style.Dialogo).setTitle("Un link").setView(dove)
            .setNegativeButton("Annulla", null)
            .setPositiveButton("Aggiungi") { _, _ ->
                val indirizzo = dove.text.toString().trim()
                if (indirizzo.isNotEmpty()) {
                    val pulito = if (indirizzo.startsWith("http")) indirizzo
                        else "https://$indirizzo"
                    allegati.add(Note.Allegato("link", pulito,
                        pulito.removePrefix("https://").removePrefix("http://").take(60)))
                    disegna()
                }
            }.show()
    }

    private fun apri(a: Note.Allegato) {
        // Links open through MyWay.apriSito. Every other type is treated as a local file path.
        if (a.tipo == "link") { MyWay.apriSito(this, a.dove, a.nome); return }
        val file = File(a.dove)
        if (!file.exists()) {
            Lingua.toast(this, "Il file non c'è più.", Toast.LENGTH_SHORT).show(); return
        }
        // The authority must match a FileProvider declared for this package. getUriForFile throws
        // IllegalArgumentException for a file outside that provider's configured paths.
        val uri = FileProvider.getUriForFile(this, "$packageName.file", file)
        val tipo = contentResolver.getType(uri)
            ?: MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(file.extension.lowercase())
            ?: "*/*"
        // The read-permission flag lets the viewing app open the content uri. Having no app for
        // the type gives a toast.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, tipo)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }.onFailure { Lingua.toast(this, "Nessuna app apre questo file.", Toast.LENGTH_SHORT).show() }
    }

    companion object {
        /**
         * Intent extra key holding a note id. Both this class and other screens use it to open a
         * saved note.
         */
        const val ID = "id"
        /**
         * Request code that links the picker launched in allegaFile to the check in
         * onActivityResult.
         */
        private const val ALLEGA = 61
    }
}
