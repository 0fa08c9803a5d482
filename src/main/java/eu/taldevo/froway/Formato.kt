package eu.taldevo.froway

import android.text.Html
import android.text.Spannable
import android.text.util.Linkify
import android.widget.TextView

/**
 * Mostra il testo come testo semplice, oppure come testo formattato se contiene
 * dei tag HTML.
 */
object Formato {

    // I tag che Html.fromHtml sa mostrare: gli altri si tolgono.
    private const val TAGS = "b|i|u|s|em|strong|p|br|div|span|a|ul|ol|li|h[1-6]|blockquote|tt|code|pre|sup|sub|small|big|font"

    private val SEGNI = Regex("</?(?:$TAGS)\\b[^>]*>", RegexOption.IGNORE_CASE)

    fun haHtml(testo: String): Boolean = SEGNI.containsMatchIn(testo)

    // Rende innocui i caratteri speciali dell'HTML prima di costruirci sopra i tag.
    private fun pulito(testo: String): String =
        testo.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    // Converte riga per riga il testo in stile Markdown in HTML.
    private fun daMarkdown(testo: String): String =
        testo.replace("\r\n", "\n").split('\n').map { riga ->
            var r = pulito(riga)
            r = Regex("\\*\\*(.+?)\\*\\*").replace(r) {
                "<b>" + it.groupValues[1] + "</b>"
            }
            r = Regex("__(.+?)__").replace(r) {
                "<b>" + it.groupValues[1] + "</b>"
            }
            r = Regex("(?<![\\w*])\\*(?!\\s)(.+?)(?<!\\s)\\*(?![\\w*])").replace(r) {
                "<i>" + it.groupValues[1] + "</i>"
            }
            r = Regex("`([^`]+)`").replace(r) {
                "<tt>" + it.groupValues[1] + "</tt>"
            }
            r = Regex("\\[([^\\]]+)\\]\\((https?://[^)\\s]+)\\)").replace(r) {
                "<a href=\"" + it.groupValues[2] + "\">" + it.groupValues[1] + "</a>"
            }
            Regex("^(#{1,6})\\s+(.+)$").find(r)?.let {
                r = "<b>" + it.groupValues[2] + "</b>"
            } ?: Regex("^\\s*[-*+]\\s+(.+)$").find(r)?.let {
                r = "• " + it.groupValues[1]
            }
            r
        }.joinToString("<br>")

    private fun sembraMarkdown(testo: String): Boolean =
        testo.contains("**") || testo.contains("`") ||
            Regex("(?m)^#{1,6}\\s").containsMatchIn(testo) ||
            Regex("\\[[^\\]]+\\]\\(https?://").containsMatchIn(testo) ||
            Regex("(?m)^\\s*[-*+]\\s+").containsMatchIn(testo)

    fun mostra(testo: String, ai: Boolean = false): CharSequence {
        val piano = when {
            haHtml(testo) -> testo.replace(DA_BUTTARE, "").replace(Regex("<(?!/?(?:$TAGS)\\b)[^>]*>", RegexOption.IGNORE_CASE), "") // prima i blocchi da buttare, poi i tag
            ai && sembraMarkdown(testo) -> daMarkdown(testo)
            else -> return testo // testo normale: niente passaggi di mezzo
        }
        val fatto = runCatching {
            Html.fromHtml(piano, Html.FROM_HTML_MODE_COMPACT)
        }.getOrNull() ?: return testo // il motore non digerisce quel testo: lo lasciamo com'era

        // Sostituisce i pallini degli elenchi con pallini più distanziati dal testo.
        if (fatto is Spannable) {
            fatto.getSpans(0, fatto.length, android.text.style.BulletSpan::class.java)
                .forEach { s ->
                    val a = fatto.getSpanStart(s); val b = fatto.getSpanEnd(s); val f = fatto.getSpanFlags(s)
                    fatto.removeSpan(s); fatto.setSpan(android.text.style.BulletSpan(24), a, b, f)
                }
        }
        // Toglie gli spazi e gli "a capo" che Html.fromHtml lascia in coda al testo.
        var fine = fatto.length
        while (fine > 0 && fatto[fine - 1].isWhitespace()) fine--
        return fatto.subSequence(0, fine)
    }

    /** Il testo come lo mostra [mostra], ridotto a stringa semplice. */
    fun piano(testo: String, ai: Boolean = false): String = mostra(testo, ai).toString()

    // Indirizzi .onion, con schema, sottodomini, porta e percorso facoltativi.
    private val CIPOLLA = Regex(
        "(?i)(?:https?://)?(?:[a-z0-9-]+\\.)*[a-z2-7]{56}\\.onion(?::\\d+)?(?:/[^\\s<>\"]*)?"
    )

    /**
     * Mette il testo nella vista rendendo toccabili i collegamenti web e gli indirizzi .onion.
     */
    fun conLink(vista: TextView, mostrato: CharSequence) {
        // I collegamenti già presenti nel testo vengono annotati prima di passare a Linkify.
        val testo = android.text.SpannableString(mostrato)
        val presenti = testo.getSpans(0, testo.length, android.text.style.URLSpan::class.java)
            .map { Triple(it.url, testo.getSpanStart(it), testo.getSpanEnd(it)) }
        Linkify.addLinks(testo, Linkify.WEB_URLS)
        // Ripristina i collegamenti http/https originali al posto di quelli messi da Linkify.
        for ((url, da, a) in presenti) {
            if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) continue
            for (v in testo.getSpans(da, a, android.text.style.URLSpan::class.java)) testo.removeSpan(v)
            testo.setSpan(android.text.style.URLSpan(url), da, a, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // Tutti i collegamenti che non sono http/https vengono tolti.
        for (sp in testo.getSpans(0, testo.length, android.text.style.URLSpan::class.java).toList()) {
            if (!sp.url.startsWith("http://", true) && !sp.url.startsWith("https://", true)) testo.removeSpan(sp)
        }
        // Gli indirizzi .onion diventano collegamenti aperti a mano.
        CIPOLLA.findAll(testo.toString()).forEach { m ->
            val a = m.range.first; val b = m.range.last + 1
            val inizio = a
            val fine = b - (m.value.length - m.value.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '»', '\'').length)
            for (v in testo.getSpans(inizio, fine, android.text.style.URLSpan::class.java)) testo.removeSpan(v)
            val url = testo.subSequence(inizio, fine).toString().let {
                if (it.startsWith("http", true)) it else "http://$it"
            }
            testo.setSpan(object : android.text.style.ClickableSpan() {
                override fun onClick(v: android.view.View) {
                    Legami.apri(v.context, url)
                }
            }, inizio, fine, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        vista.text = testo
    }

    /** Vero se il testo contiene un indirizzo .onion. */
    fun haCipolla(testo: String): Boolean = CIPOLLA.containsMatchIn(testo)

    // Blocchi da togliere per intero prima dei tag
    private val DA_BUTTARE = Regex(
        "<(script|style|iframe|object|embed|svg|head)\\b[\\s\\S]*?</\\1\\s*>" +
            "|<(img|link|meta|input|form|video|audio|source)\\b[^>]*>" +
            "|<!--[\\s\\S]*?-->",
        RegexOption.IGNORE_CASE
    )
}
