/*
 * Imports a WhatsApp chat export shared as a .txt file, or as a .zip holding one, into an existing
 * conversation or group. onCreate reads and parses the file on a worker thread through leggi,
 * which yields a chat name and a list of Riga. chiedi then asks on the UI thread where the
 * messages go and which author is the user. A second worker thread runs importa, which drops
 * messages already present, and the activity finally opens ConversazioneActivity for the resulting
 * id.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import eu.taldevo.chat.PersonaChat
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.zip.ZipInputStream

/**
 * Riceve una chat esportata da WhatsApp (.txt o .zip con dentro il .txt)
 * e ne importa i messaggi nella conversazione con la persona o nel gruppo.
 */
class ImportaWhatsAppActivity : Activity() {

    /**
     * One parsed message; testo is mutable because continuation lines are appended to the previous
     * message.
     */
    private class Riga(val quando: Long, val autore: String, var testo: String)

    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        /**
         * Uses a single shared stream first; otherwise it takes the first item of a shared list
         * whose name ends in .txt or .zip.
         */
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            ?: intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                ?.firstOrNull { Media.nome(this, it).endsWith(".txt", true) || Media.nome(this, it).endsWith(".zip", true) }
        if (uri == null) return chiudi("Qui si mandano le chat esportate da WhatsApp (⋮ › Altro › Esporta chat).")
        val layout = pagina("Importa da WhatsApp")
        layout.addView(Stile.nota(this, "Leggo la chat…").also {
            it.setPadding(Stile.dp(it.context, 16), Stile.dp(it.context, 24), Stile.dp(it.context, 16), 0)
        })
        val ctx = applicationContext
        Thread {
            // Any exception while reading becomes null and is reported the same way as an empty
            // chat.
            val letto = runCatching { leggi(ctx, uri) }.getOrNull()
            runOnUiThread {
                // The result can arrive after the activity has ended, so the UI is left alone
                // then.
                if (isFinishing) return@runOnUiThread
                if (letto == null || letto.second.isEmpty()) chiudi("Non è una chat esportata da WhatsApp, o è vuota.")
                else chiedi(letto.first, letto.second)
            }
        }.start()
    }

    /**
     * Returns Unit, so callers can write return chiudi(...) to show the message and end the
     * activity in one step.
     */
    private fun chiudi(frase: String) { Lingua.toast(this, frase, Toast.LENGTH_LONG).show(); finish() }

    private fun leggi(ctx: Context, uri: Uri): Pair<String, List<Riga>> {
        var nome = Media.nome(ctx, uri)
        val testo = ctx.contentResolver.openInputStream(uri)!!.use { ins ->
            if (!nome.endsWith(".zip", true)) {
                // Plain text is cut at 40,000,000 bytes before decoding.
                val b = ins.readBytes()
                String(if (b.size > 40_000_000) b.copyOf(40_000_000) else b)
            } else {
                // si legge la prima voce .txt dell'archivio
                ZipInputStream(ins).use { z ->
                    var trovato: String? = null
                    while (true) {
                        val voce = z.nextEntry ?: break
                        // Only the first .txt entry is read, and nome takes its name so the chat
                        // name comes from the inner file. With no .txt entry the text is empty,
                        // which yields no messages.
                        if (voce.name.endsWith(".txt", true)) { nome = voce.name; trovato = String(z.readBytes()); break }
                    }
                    trovato ?: ""
                }
            }
        }
        val base = nome.substringAfterLast('/').removeSuffix(".txt").removeSuffix(".TXT")
        // Example: "WhatsApp Chat with Anna_Rossi.txt" becomes "Anna Rossi".
        val gruppoNome = base.replace(Regex("^(Chat WhatsApp con|Chat di WhatsApp con|WhatsApp Chat with|WhatsApp Chat -|Chat WhatsApp -)\\s*", RegexOption.IGNORE_CASE), "")
            .replace('_', ' ').trim()
        val righe = ArrayList<Riga>()
        for (l in testo.lineSequence()) {
            // Invisible marks at the start of a line would prevent the ^ anchor from matching, so
            // they are stripped first.
            val m = INIZIO.find(l.trimStart(*SEGNI))
            // A line with no date header continues the previous message. Such lines before the
            // first message are dropped.
            if (m == null) { righe.lastOrNull()?.let { it.testo += "\n" + l }; continue }
            val (gg, mm, aa, ore, min) = m.destructured
            val sig = m.groupValues[6]
            val corpo = m.groupValues[7]
            val sep = corpo.indexOf(": ")
            // Requires an author before ": " within the first 61 characters; other dated lines,
            // such as notices with no author, are skipped.
            if (sep <= 0 || sep > 60) continue
            // Two-digit years are read as 20xx, so "24" gives 2024.
            val anno = aa.toInt().let { if (it < 100) it + 2000 else it }
            val orario = ore.toInt().let { o ->
                val ap = sig.lowercase()
                // "2 PM" gives 14, "12 AM" gives 0, and "12 PM" stays 12. Day always precedes
                // month.
                if (ap.startsWith("p") && o < 12) o + 12 else if (ap.startsWith("a") && o == 12) 0 else o
            }
            val quando = Calendar.getInstance().apply {
                // clear() zeroes seconds and milliseconds. The time is taken in the device's
                // default time zone.
                clear(); set(anno, mm.toInt() - 1, gg.toInt(), orario, min.toInt())
            }.timeInMillis
            righe.add(Riga(quando, corpo.substring(0, sep).trim().trim(*SEGNI), corpo.substring(sep + 2).trim(*SEGNI)))
        }
        return gruppoNome to righe
    }

    private fun chiedi(nome: String, righe: List<Riga>) {
        // Authors are ordered by message count, most frequent first.
        val autori = righe.groupingBy { it.autore }.eachCount().entries.sortedByDescending { it.value }.map { it.key }
        // A group is assumed when there are more than two authors, or when none matches the chat
        // name. Otherwise the other author is taken as the user and passed to avvia.
        val gruppo = autori.size > 2 || !autori.any { it.equals(nome, true) }
        val persona = if (gruppo) null else autori.firstOrNull { !it.equals(nome, true) }
        val avvia = { chiSonoIo: String ->
            Lingua.toast(this, "Importo ${righe.size} messaggi…", Toast.LENGTH_SHORT).show()
            val ctx = applicationContext
            Thread {
                val esito = runCatching { importa(ctx, nome, gruppo, chiSonoIo, righe) }.getOrNull()
                runOnUiThread {
                    if (isFinishing) return@runOnUiThread
                    if (esito == null) return@runOnUiThread chiudi("Non sono riuscito a importare questa chat.")
                    Lingua.toast(this, if (esito.second == 0) "Nessun messaggio nuovo: erano già tutti qui." else "Importati ${esito.second} messaggi.", Toast.LENGTH_LONG).show()
                    startActivity(Intent(this, ConversazioneActivity::class.java)
                        .putExtra("persona", esito.first))
                    finish()
                }
            }.start()
        }
        if (persona != null) {
            Dialogo(this)
                .setTitle("Importare la chat con $nome?")
                .setMessage("${righe.size} messaggi, dal ${giorno(righe.first().quando)}. Entrano nella conversazione con $nome")
                .setNegativeButton("Annulla") { _, _ -> finish() }.setOnCancelListener { finish() }
                .setPositiveButton("Importa") { _, _ -> avvia(persona) }.show()
        } else {
            // Offers up to 30 authors plus a final "none" entry. Choosing "none" passes "", so no
            // message counts as the user's.
            Dialogo(this).setTitle("Gruppo «$nome»")
                .setItems((autori.take(30) + "Nessuno di questi").toTypedArray()) { _, i ->
                    avvia((if (i < autori.size.coerceAtMost(30)) autori.getOrNull(i) else null) ?: "")
                }
                .setOnCancelListener { finish() }
                .setNegativeButton("Annulla") { _, _ -> finish() }.show()
        }
    }

    private fun giorno(ms: Long) = SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(Date(ms))

    private fun importa(ctx: Context, nome: String, gruppo: Boolean, io: String, righe: List<Riga>): Pair<String, Int> {
        val ponte = Ponte
        val id = if (gruppo) ponte.gruppo(ctx, "", nome)
            else ponte.personaPer(ctx, nome)?.id ?: return "" to 0
        val esistenti = PersonaChat.messaggi(ctx, id)
        val viste = esistenti.map { it.rif }.toHashSet()
        val nuovi = ArrayList<PersonaChat.Messaggio>()
        // Only the last TETTO lines are imported. pos keeps ids distinct for messages with the
        // same minute.
        righe.takeLast(TETTO).forEachIndexed { pos, r ->
            val mio = r.autore == io
            val rif = "" + sha("$id|${r.quando}|${r.autore}|${r.testo}").take(14)
            // il rif evita di importare due volte lo stesso messaggio
            if (!viste.add(rif)) return@forEachIndexed
            // Example: quando 1710250500000 gives id 1710250500000000 + pos. Text is capped at
            // 6000 characters. Group messages keep their author only when sent by others.
            nuovi.add(PersonaChat.Messaggio(id = r.quando * 1000L % 9_000_000_000_000_000L + pos, quando = r.quando, daMe = mio, testo = r.testo.trim().take(6000),
                consegnato = mio, rif = rif, letto = true, autore = if (gruppo && !mio) r.autore else ""))
        }
        if (nuovi.isNotEmpty()) PersonaChat.aggiungiMessaggi(ctx, id, nuovi)
        return id to nuovi.size
    }

    /**
     * Lowercase hex of the SHA-256 digest of the UTF-8 bytes, 64 characters.
     */
    private fun sha(testo: String) = MessageDigest.getInstance("SHA-256")
        .digest(testo.toByteArray()).joinToString("") { "%02x".format(it) }

    private companion object {
        // numero massimo di righe importate, le ultime della chat
        const val TETTO = 2000

        // "12/03/24, 14:35 - Nome: testo" o "[12/03/2024, 2:35:10 PM] Nome: testo"
        val INIZIO = Regex("^\\[?(\\d{1,2})[/.-](\\d{1,2})[/.-](\\d{2,4}),?[\\s\u202f]+(\\d{1,2})[:.](\\d{2})(?:[:.]\\d{2})?[\\s\u202f]*([AaPp]\\.?[Mm]\\.?)?\\]?[\\s\u202f]*(?:-[\\s\u202f]*)?(.*)$")

        // i segni invisibili che WhatsApp mette nelle esportazioni
        val SEGNI = charArrayOf('\u200e', '\u200f', '\ufeff')
    }
}
