// STAND-IN: any public web page that a link in a chat points to, as `eu.taldevo.froway.Anteprime`
// reads it for the link card: https://127.0.0.1/pagine/<n>, HTML with its og: tags. A run writes a
// page with [pubblica]; [visite] counts how many times each page was fetched.
package eu.taldevo.stubs

object PagineFinte {
    private val pagine = HashMap<String, Pair<String, String>>()
    val visite = HashMap<String, Int>()

    /** A page with [titolo] and [descrizione]; returns its address. */
    @Synchronized fun pubblica(titolo: String, descrizione: String): String {
        val percorso = "/pagine/${pagine.size + 1}"
        pagine[percorso] = titolo to descrizione
        Server.sito("127.0.0.1/pagine") { r -> synchronized(this) { rispondi(r) } }
        return "https://127.0.0.1$percorso"
    }

    private fun rispondi(r: Richiesta): Risposta {
        val (t, d) = pagine[r.percorso] ?: return Risposta.testo("non c'è", 404)
        visite.merge(r.percorso, 1, Int::plus)
        val html = "<html><head><title>$t</title><meta property=\"og:title\" content=\"$t\">" +
            "<meta name=\"description\" content=\"$d\"></head><body>$d</body></html>"
        return Risposta(200, html.toByteArray(), "text/html; charset=utf-8")
    }
}
