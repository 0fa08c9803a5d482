/*
 * Builds a settings screen in code, saving each change as soon as it is made: every control is
 * filled from a MyWay getter, and its listener writes back through the matching MyWay setter with
 * the activity as context. Controls are appended in order to a vertical LinearLayout, which is
 * added to the container returned by pagina only after everything is built. Radio groups turn a
 * checked id back into a value by subtracting a base (100 for themes, 200 for previews) or by
 * testing the fixed id 301. Type and source checkboxes share MyWay.escludi and MyWay.esclusi, kept
 * apart by the keys tipi_esclusi and fonti_escluse.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.content.ContextCompat

class MyWayImpostazioniActivity: Activity() {

    override fun onCreate(instanza: Bundle?) {
        super.onCreate(instanza)
        val pagina = pagina("Impostazioni di MyWay")

        val contenuto = LinearLayout(this)
        contenuto.orientation = LinearLayout.VERTICAL
        contenuto.setPadding(Stile.dp(this, 16), Stile.dp(this, 8), Stile.dp(this, 16), Stile.dp(this, 24))
        val testo = ContextCompat.getColor(this, R.color.froway_testo)

        // Adds a section label with 18dp of space above and 4dp below, separating it from the
        // previous section.
        fun intestazione(t: String) {
            contenuto.addView(Stile.etichetta(this, t).also {
                it.setPadding(0, Stile.dp(this, 18), 0, Stile.dp(this, 4))
            })
        }
        fun nota(t: String) { contenuto.addView(Stile.nota(this, t)) }
        // Keeps the activity for the listeners; inside the anonymous TextWatcher object below,
        // this would refer to the watcher instead.
        val scopo = this

        // TEMA
        intestazione("Tema")
        nota("Come si vede il feed: ogni tema mette davanti quello che gli è proprio.")
        val lista_temi = MyWay.Tema.values()
        val bottoniTema = RadioGroup(this)
        for ((i, t) in lista_temi.withIndex()) {
            val b = RadioButton(this)
            // The id encodes the index so the listener can recover the theme: the third button
            // gets id 102, and lista_temi[102 - 100] is lista_temi[2].
            b.id = 100 + i; b.text = t.nome; b.setTextColor(testo)
            b.isChecked = MyWay.tema(this) == t
            bottoniTema.addView(b)
        }
        // The listener is attached after the initial isChecked values are set, so filling the
        // group does not write a theme back.
        bottoniTema.setOnCheckedChangeListener { _, id -> MyWay.scegliTema(scopo, lista_temi[id - 100]) }
        contenuto.addView(bottoniTema)

        // ANTEPRIMA
        intestazione("Anteprima")
        nota("Quanto testo si vede di ogni post nel feed.")
        // Each pair holds a character count and its label; only the count is saved. Checking
        // "Media" gives id 202, taglie[2].first, which is 280.
        val taglie = listOf(60 to "Cortissima", 140 to "Corta", 280 to "Media", 600 to "Lunga")
        val bottoniTaglia = RadioGroup(this)
        for ((i, voce) in taglie.withIndex()) {
            val (valore, nome) = voce
            val b = RadioButton(this)
            b.id = 200 + i; b.text = "$nome ($valore caratteri)"; b.setTextColor(testo)
            // If the stored value matches none of the four counts, no button starts checked.
            b.isChecked = MyWay.anteprima(this) == valore
            bottoniTaglia.addView(b)
        }
        bottoniTaglia.setOnCheckedChangeListener { _, id ->
            MyWay.scegliAnteprima(scopo, taglie[id - 200].first)
        }
        contenuto.addView(bottoniTaglia)

        // IL TUO SITO
        intestazione("Il tuo sito")
        nota("Porta sul tuo sito quello che hai pubblicato su Facebook: scegli tu cosa prendere.")
        // Opens ImportaFacebookActivity; the layout params make the button full width with a 6dp
        // top margin.
        contenuto.addView(Stile.bottoneContorno(this, "Importa da Facebook") {
            scopo.startActivity(Intent(scopo, ImportaFacebookActivity::class.java))
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).also { it.topMargin = Stile.dp(this, 6) })

        // DOVE SI APRONO I SITI
        intestazione("Apri i siti")
        nota("Dove si apre un articolo quando lo tocchi.")
        val bottoniSito = RadioGroup(this)
        // Two fixed ids; the listener below saves true only when 301 is the checked one.
        RadioButton(this).apply {
            id = 301; text = "Dentro l'app"; setTextColor(testo)
            isChecked = MyWay.siti_nell_app(scopo)
        }.also { bottoniSito.addView(it) }
        RadioButton(this).apply {
            id = 302; text = "Nel browser"; setTextColor(testo)
            isChecked = !MyWay.siti_nell_app(scopo)
        }.also { bottoniSito.addView(it) }
        bottoniSito.setOnCheckedChangeListener { _, id ->
            MyWay.scegliSitiNellApp(scopo, id == 301)
        }
        contenuto.addView(bottoniSito)

        // CHECKBOX
        intestazione("Cosa entra nel feed")
        val voci_tipi = listOf(
            "post" to "Post e articoli",
            "prodotto" to "Prodotti",
            "servizio" to "Servizi",
            "noleggio" to "Noleggi",
            "canale" to "Post dei canali (anche siti esterni)"
        )
        for ((nome, testoVoce) in voci_tipi) {
            val scatola = CheckBox(this)
            scatola.text = testoVoce; scatola.setTextColor(testo)
            // Checked means the type is absent from the stored tipi_esclusi set. The listener
            // passes !acceso, so unchecking sends true.
            scatola.isChecked = (nome !in MyWay.esclusi(this, "tipi_esclusi"))
            scatola.setOnCheckedChangeListener { _, acceso ->
                MyWay.escludi(scopo, "tipi_esclusi", nome, !acceso)
            }
            contenuto.addView(scatola)
        }
        val solo = CheckBox(this)
        solo.text = "Solo post con foto o video"; solo.setTextColor(testo)
        solo.isChecked = MyWay.soloMedia(this)
        solo.setOnCheckedChangeListener { _, acceso -> MyWay.scegliSoloMedia(scopo, acceso) }
        contenuto.addView(solo)
        val auto = CheckBox(this)
        auto.text = "Avvio automatico dei video (senza audio: tocca il video per sentirlo)"
        auto.setTextColor(testo)
        auto.isChecked = MyWay.autoplay(this)
        auto.setOnCheckedChangeListener { _, acceso -> MyWay.scegliAutoplay(scopo, acceso) }
        contenuto.addView(auto)

        // LE FONTI CO LORO SITO: per escludere un canale o un sito
        intestazione("Da chi")
        nota("Togli la spunta per non vedere più i post di una fonte. " +
            "Compaiono qui le fonti già passate dal feed.")
        // Holds pairs of a source key and its label, listed only for sources already recorded.
        val fonti_viste = MyWay.fontiViste(this)
        if (fonti_viste.isEmpty()) {
            nota("Ancora nessuna: apri il feed una volta.")
        }
        for ((fonte, etichetta) in fonti_viste) {
            val scatola = CheckBox(this)
            // Keys starting with "canale:" are marked as a channel. Others are parsed as a URI to
            // show its host, or nothing after the dot when there is no host.
            val sito = if (fonte.startsWith("canale:")) "  ·  canale"
                else "  ·  " + (Uri.parse(fonte).host ?: "")
            scatola.text = etichetta + sito
            scatola.setTextColor(testo)
            // The excluded set is read again for every source, and the listener is attached only
            // after this initial state is set.
            scatola.isChecked = (fonte !in MyWay.esclusi(this, "fonti_escluse"))
            scatola.setOnCheckedChangeListener { _, acceso ->
                MyWay.escludi(scopo, "fonti_escluse", fonte, !acceso)
            }
            contenuto.addView(scatola)
        }

        // PAROLE DA NASCONDERE
        intestazione("Parole da nascondere")
        nota("Separate da virgola: i post che le contengono non compaiono.")
        val parole = EditText(this)
        // The saved text is loaded before the watcher is attached, so loading it triggers no save.
        parole.setText(MyWay.parole(this))
        parole.setTextColor(testo)
        parole.hint = "es. politica, calcio"
        parole.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, i: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, i: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Saves the whole raw text on every edit; splitting on commas is left to whatever
                // reads it back.
                MyWay.scegliParole(scopo, s?.toString() ?: "")
            }
        })
        contenuto.addView(parole)

        pagina.addView(contenuto)
    }

}
