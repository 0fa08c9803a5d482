package eu.taldevo.froway

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.CheckBox
import android.widget.Toast

/**
 * Nuovo gruppo: il nome e chi inviti fra i contatti che usano FroWay. Creato il
 * gruppo (tu sei admin), la scheda parte agli invitati e si apre la chat.
 */
class GruppoNuovoActivity : Activity() {

    private val scelti = LinkedHashSet<String>()

    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        val pag = pagina("Nuovo gruppo")
        val nome = Stile.campo(this, "Nome del gruppo",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        pag.addView(nome, margini(8))
        pag.addView(Stile.etichetta(this, "Chi inviti").apply {
            setPadding(Stile.dp(context, 16), Stile.dp(context, 8), Stile.dp(context, 16), Stile.dp(context, 2))
        })
        // Solo chi ha almeno un telefono con FroWay riceve la scheda del gruppo.
        val contatti = Rubrica.persone(this).filter { it.dispositivi.isNotEmpty() }
        contatti.forEach { p ->
            val spunta = CheckBox(this).apply {
                setOnCheckedChangeListener { _, si -> if (si) scelti += p.id else scelti -= p.id }
            }
            pag.addView(voce(Aspetto.tondo(this, p, 40), p.nome, p.numero) { spunta.toggle() }.apply { addView(spunta) })
        }
        pag.addView(Stile.bottoneOro(this, "Crea il gruppo") {
            val n = nome.text.toString().trim()
            if (n.isEmpty()) { Lingua.toast(this, "Dai un nome al gruppo.", Toast.LENGTH_LONG).show(); return@bottoneOro }
            if (scelti.isEmpty()) { Lingua.toast(this, "Scegli almeno una persona.", Toast.LENGTH_LONG).show(); return@bottoneOro }
            val invitati = contatti.filter { it.id in scelti }
            val app = applicationContext
            Thread {
                val g = runCatching { Gruppi.crea(app, n, invitati) }.getOrNull()
                runOnUiThread {
                    if (isFinishing) return@runOnUiThread
                    // crea dice null anche quando il mio numero non è ancora noto
                    if (g == null) Lingua.toast(this, "Non sono riuscito a creare il gruppo: il tuo numero è confermato?", Toast.LENGTH_LONG).show()
                    else {
                        startActivity(Intent(this, ConversazioneActivity::class.java).putExtra("persona", g.filo))
                        finish()
                    }
                }
            }.start()
        }, margini(24))
    }

    private fun margini(sotto: Int) = Stile.margineSotto(this, sotto).apply {
        leftMargin = Stile.dp(this@GruppoNuovoActivity, 16); rightMargin = leftMargin; topMargin = leftMargin
    }
}
