/*
 * A screen for editing your own name, info and photo, drawn in code by disegna and rebuilt after
 * each photo change. Saving writes through Profilo.imposta and then starts a Profilo.giro in the
 * background, so contacts get the new version. The photo is picked through a system chooser and
 * comes back in onActivityResult. There it is prepared on a separate thread, which also starts a
 * giro if the photo was saved. Removing the photo goes through Profilo.togliFoto in the same way
 * and redraws at once.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.Toast

/**
 * Il profilo: nome, info e foto che vedono le persone con cui ti scrivi.
 */
class ProfiloActivity : Activity() {
    /**
     * Request code that onActivityResult uses to recognise the photo chooser's reply.
     */
    private companion object {
        // Activity semplice, senza libreria dei risultati: basta un numero.
        const val SCEGLI = 71
    }

    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        disegna()
    }

    private fun disegna() {
        val pagina = pagina("Profilo")

        // Shown only in the avatar. The name field below gets the real value, even if it is empty.
        val nome = Profilo.nome(this).ifBlank { "Tu" }
        // Builds a Persona for yourself so Aspetto.tondo can show your current photo.
        val me = Rubrica.Persona("io", nome, "", emptyList(), Profilo.fotoMia(this))
        // L'avatar, al centro: toccandolo si cambia la foto.
        val testa = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, Stile.dp(this@ProfiloActivity, 28), 0, Stile.dp(this@ProfiloActivity, 12))
        }
        testa.addView(Aspetto.tondo(this, me, 130).apply {
            setOnClickListener { scegliFoto() }
        })
        // The hint depends on whether a photo file exists now.
        testa.addView(Stile.nota(this, if (me.foto.isBlank()) "Tocca per mettere una foto" else "Tocca per cambiarla").apply {
            gravity = Gravity.CENTER
            setPadding(0, Stile.dp(this@ProfiloActivity, 10), 0, 0)
        })
        pagina.addView(testa)

        val corpo = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Stile.dp(this@ProfiloActivity, 16), 0, Stile.dp(this@ProfiloActivity, 16), Stile.dp(this@ProfiloActivity, 16))
        }

        corpo.addView(Stile.etichetta(this, "Nome"))
        // The length filter matches NOME_MAX, so the cut in Profilo.imposta has nothing to remove
        // while typing.
        val campoNome = Stile.campo(this, "Come ti chiami", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS).apply {
            setText(Profilo.nome(this@ProfiloActivity))
            filters = arrayOf(InputFilter.LengthFilter(Profilo.NOME_MAX))
        }
        corpo.addView(campoNome, Stile.margineSotto(this, 6))
        corpo.addView(Stile.nota(this, "Non è un nome utente né un PIN. Lo vede chi riceve un tuo messaggio e non ha il tuo numero in rubrica: accanto al numero, come «~${Profilo.nome(this).ifBlank { "Nome" }}»."),
            Stile.margineSotto(this, 18))

        corpo.addView(Stile.etichetta(this, "Info"))
        val campoInfo = Stile.campo(this, "Due righe su di te", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES).apply {
            setText(Profilo.info(this@ProfiloActivity))
            filters = arrayOf(InputFilter.LengthFilter(Profilo.INFO_MAX))
        }
        corpo.addView(campoInfo, Stile.margineSotto(this, 18))

        corpo.addView(Stile.bottoneOro(this, "Salva") {
            // A blank name is refused here because Profilo.nome would return it as it is instead
            // of falling back to the account name.
            if (campoNome.text.toString().isBlank()) {
                Lingua.toast(this, "Scrivi un nome.", Toast.LENGTH_LONG).show()
                return@bottoneOro
            }
            Profilo.imposta(this, campoNome.text.toString(), campoInfo.text.toString())
            // Runs after imposta, so giro already sees the new version and resends to everyone.
            diffondi()
            Lingua.toast(this, "Profilo salvato.", Toast.LENGTH_SHORT).show()
            finish()
        }, Stile.margineSotto(this, 14))

        corpo.addView(Stile.nota(this, "Nome, foto e info non stanno su nessun server: partono da questo telefono, cifrati, verso le persone con cui ti scrivi. Chi vede la foto e le info lo scegli in Impostazioni › Privacy."))
        pagina.addView(corpo)
    }

    /** Sceglie una nuova foto del profilo, o toglie quella che c'è. */
    private fun scegliFoto() {
        val voci = mutableListOf("Scegli una foto")
        if (Profilo.fotoMia(this).isNotBlank()) voci.add("Togli la foto")
        Dialogo(this)
            .setTitle("Foto del profilo")
            .setItems(voci.toTypedArray()) { _, cosa ->
                if (cosa == 1) {
                    Profilo.togliFoto(this)
                    diffondi()
                    // The whole page is rebuilt so the avatar and its hint show the missing photo.
                    disegna()
                } else try {
                    startActivityForResult(
                        Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                            .addCategory(Intent.CATEGORY_OPENABLE),
                        SCEGLI,
                    )
                } catch (e: Exception) {
                    Lingua.toast(this, "Su questo telefono non c'è un'app per scegliere le foto.", Toast.LENGTH_LONG).show()
                }
            }
            .show()
    }

    @Deprecated("Activity semplice: niente libreria dei risultati")
    override fun onActivityResult(codice: Int, esito: Int, dati: Intent?) {
        super.onActivityResult(codice, esito, dati)
        // Returns before the request code is checked when the reply has no data, for example after
        // a cancel.
        val uri = dati?.data ?: return
        if (codice != SCEGLI || esito != RESULT_OK) return
        // La foto si prepara e si manda fuori dal thread della UI.
        val ctx = applicationContext
        // The image is resized and written, and a giro may send it, so this work stays off the UI
        // thread.
        Thread {
            val andato = Profilo.impostaFoto(ctx, uri)
            // A new photo means a new version, and giro spreads it.
            if (andato) try { Profilo.giro(ctx) } catch (_: Throwable) {}
            runOnUiThread {
                // Se nel frattempo la schermata si sta chiudendo, non c'è niente da ridisegnare.
                if (isFinishing) return@runOnUiThread
                if (andato) disegna()
                else Lingua.toast(this, "Non riesco a leggere questa foto.", Toast.LENGTH_LONG).show()
            }
        }.start()
    }

    /** Manda subito il profilo cambiato, su un filo a parte. */
    private fun diffondi() {
        val ctx = applicationContext
        // Errors are swallowed. People not reached stay unmatched and are retried by the next
        // giro.
        Thread { try { Profilo.giro(ctx) } catch (_: Throwable) {} }.start()
    }
}
