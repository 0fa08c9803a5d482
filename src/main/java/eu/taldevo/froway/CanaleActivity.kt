/*
 * Shows one channel. onCreate draws a waiting note, and each onResume loads data on a worker
 * thread: a known channel is read by numeric id, otherwise one is previewed from the invitation
 * token in the intent data. The page is then rebuilt on the UI thread. The fields id, gettone and
 * inPrimoPiano are shared between the lifecycle callbacks and those threads, and onResume/onPause
 * keep Canali.inVista pointing at this channel only while it is in the foreground. Once the user
 * turns out to be a member, or joins, id receives the real channel id and carica runs again, so
 * the page switches from the preview to the member view.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import eu.taldevo.accesso.Forziere

/**
 * Il canale di un sito: i suoi ultimi articoli e i comandi per tenerselo
 * (o lasciarselo).
 *
 * [ID]: id di un canale già conosciuto, oppure, senza id, il gettone nel
 * dato del link d'invito.
 */
class CanaleActivity : Activity() {

    companion object {
        /**
         * Extra key for a channel id. When it is missing or 0, the activity falls back to the
         * token in the intent data.
         */
        const val ID = "id"
    }

    /**
     * Stays 0 until a channel is known. It becomes positive from the extra, from a successful
     * join, or when the preview reports that the user is already a member.
     */
    private var id = 0
    /**
     * Token taken from the intent data. An empty value means there is no invitation to preview.
     */
    private var gettone = ""
    /**
     * True only between onResume and onPause. Worker callbacks check it before writing to
     * Canali.inVista, so a channel resolved while paused is never marked as in view.
     */
    private var inPrimoPiano = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!Forziere(this).autenticato()) {
            // Per conoscere il canale serve un passaggio dal deposito: chi
            // apre l'invito prima di aver fatto accesso viene indirizzato
            // all'accesso, e l'invito andrà riaperto.
            Lingua.toast(this, "Entra in FroWay, poi riapri il link del canale.", Toast.LENGTH_LONG).show()
            startActivity(Intent(this, AccessoActivity::class.java))
            finish()
            // Returning here leaves id at 0 and gettone empty, which the guard in onResume also
            // tests.
            return
        }

        id = intent.getIntExtra(ID, 0)
        gettone = Canali.gettoneDi(intent.data)
        // With neither an id nor a token there is nothing to load. The same pair of tests is
        // repeated in onResume, so the load is skipped there too.
        if (id == 0 && gettone.isEmpty()) {
            finish()
            return
        }

        // Only a waiting placeholder. disegna later calls pagina again with the channel name once
        // data arrives.
        val corpo = pagina("Canale")
        corpo.addView(
            Stile.nota(this, "Un momento…").apply {
                gravity = Gravity.CENTER
                setPadding(0, Stile.dp(context, 48), 0, 0)
            }
        )
    }

    override fun onResume() {
        super.onResume()
        // Reached when onCreate bailed out before a usable id or token was set. Without this
        // check, a channel with id 0 would be published as in view.
        if (id == 0 && gettone.isEmpty()) return
        // Il canale aperto è quello in vista.
        inPrimoPiano = true
        Canali.inVista = id
        carica()
    }

    override fun onPause() {
        super.onPause()
        inPrimoPiano = false
        Canali.inVista = 0
    }

    // --- dati -------------------------------------------------------------

    private fun carica() {
        // The worker passes the application context to Deposito.pronto and keeps the activity only
        // for its fields and the UI callback.
        val ctx = applicationContext
        val attivita = this
        Thread {
            Deposito.pronto(ctx)
            // Both branches yield the channel, its entries and an error text. For an id the text
            // is fixed, while anteprima supplies its own. Any exception becomes a null channel
            // with the unreachable-store message, so every failure ends in the same
            // toast-and-finish path.
            val dati = runCatching {
                if (attivita.id > 0) {
                    val letto = Canali.leggi(attivita.id)
                    Triple<Canali.Canale?, List<Canali.Voce>, String>(
                        letto.first,
                        letto.second,
                        "Canale non trovato.",
                    )
                } else {
                    Canali.anteprima(attivita.gettone)
                }
            }.getOrElse {
                Triple<Canali.Canale?, List<Canali.Voce>, String>(
                    null,
                    emptyList(),
                    "Non riesco a raggiungere il deposito.",
                )
            }
            val (canale, voci, errore) = dati
            runOnUiThread {
                // The activity may have been finished while the thread was running. In that case
                // nothing is drawn or shown.
                if (attivita.isFinishing) return@runOnUiThread
                if (canale == null) {
                    Lingua.toast(attivita, errore, Toast.LENGTH_LONG).show()
                    attivita.finish()
                    return@runOnUiThread
                }
                // Un invito aperto da chi già c'è non entra due volte.
                if (attivita.id == 0 && canale.membro) {
                    // Example: a preview of a token returns membro true with id 42. id becomes 42,
                    // inVista is set only if the activity is still in the foreground, and carica
                    // reruns through the leggi branch, so the page is drawn from the member's own
                    // data instead of the preview.
                    attivita.id = canale.id
                    if (attivita.inPrimoPiano) Canali.inVista = attivita.id
                    attivita.carica()
                    return@runOnUiThread
                }
                // Notices are cleared only for a channel known by id, never during a token
                // preview.
                if (attivita.id > 0) Canali.togliAvviso(attivita, attivita.id)
                attivita.disegna(canale, voci)
            }
        }.start()
    }

    // --- pagina -----------------------------------------------------------

    private fun apri(link: String) {
        // Si apre solo dove si capisce cosa ci si trova davanti.
        if (!link.startsWith("http://") && !link.startsWith("https://")) return
        // ACTION_VIEW throws ActivityNotFoundException when no app can handle the link. The user
        // gets a toast instead of a crash.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (_: ActivityNotFoundException) {
            Lingua.toast(this, "Su questo telefono non c'è un browser.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Rebuilds the whole page from one channel and its entries. The order is: header line,
     * optional error line, join button for non-members, entry cards, then member-only actions.
     * Join and mute end by calling carica and leaving ends with finish, so the page is redrawn
     * instead of patched in place.
     */
    private fun disegna(
        canale: Canali.Canale,
        voci: List<Canali.Voce>,
    ) {
        val corpo = pagina(canale.nome)

        // Member count uses the singular only for exactly one: membri 1 gives "1 iscritto", membri
        // 3 gives "3 iscritti". The muted marker is appended only when silenzioso is set.
        corpo.addView(
            Stile.nota(
                this,
                "${canale.sito}  ·  " +
                    "${if (canale.membri == 1) "1 iscritto" else "${canale.membri} iscritti"}" +
                    if (canale.silenzioso) "  ·  \uD83D\uDD07 silenziato" else "",
            ).apply {
                setPadding(
                    Stile.dp(context, 16),
                    Stile.dp(context, 4),
                    Stile.dp(context, 16),
                    Stile.dp(context, 10),
                )
            }
        )

        // A blank guasto adds no line at all.
        if (canale.guasto.isNotBlank()) {
            corpo.addView(
                Stile.nota(this, "L'ultima volta il sito non ha risposto: ${canale.guasto}")
                    .apply {
                        setTextColor(ContextCompat.getColor(context, R.color.froway_errore))
                        setPadding(Stile.dp(context, 16), 0, Stile.dp(context, 16), Stile.dp(context, 10))
                    }
            )
        }

        // Solo chi non c'è ancora entra da qui.
        if (!canale.membro) {
            corpo.addView(
                LinearLayout(this).apply {
                    setPadding(
                        Stile.dp(context, 16),
                        Stile.dp(context, 4),
                        Stile.dp(context, 16),
                        Stile.dp(context, 14),
                    )
                    addView(
                        Stile.bottoneOro(context, "Entra nel canale") {
                            Thread {
                                // Joins with the invitation token. An exception is turned into a
                                // null channel plus the unreachable message, so the null check
                                // below covers both failure kinds. On success, id takes the new
                                // channel's id and carica reloads through leggi, which now draws
                                // the member actions.
                                val risultato = runCatching { Canali.entra(applicationContext, gettone) }
                                    .getOrElse { Pair(null, "Non riesco a raggiungere il deposito.") }
                                runOnUiThread {
                                    val nuovo = risultato.first
                                    if (nuovo == null) {
                                        Lingua.toast(this@CanaleActivity, risultato.second, Toast.LENGTH_LONG).show()
                                    } else {
                                        this@CanaleActivity.id = nuovo.id
                                        if (inPrimoPiano) Canali.inVista = this@CanaleActivity.id
                                        carica()
                                    }
                                }
                            }.start()
                        },
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                        ),
                    )
                }
            )
        }

        // An empty list only adds this note; the loop below then adds no cards.
        if (voci.isEmpty()) {
            corpo.addView(
                Stile.nota(
                    this,
                    "Ancora nessun articolo. Quando il sito ne pubblica uno in questa categoria, arriva qui.",
                ).apply {
                    gravity = Gravity.CENTER
                    setPadding(
                        Stile.dp(context, 32),
                        Stile.dp(context, 32),
                        Stile.dp(context, 32),
                        Stile.dp(context, 32),
                    )
                }
            )
        }

        // Le voci si mostrano in ordine inverso.
        for (voce in voci.asReversed()) {
            // Each card is clickable as a whole and hands the entry's link to apri, which ignores
            // anything that is not http or https.
            val riga = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                isClickable = true
                isFocusable = true
                background = GradientDrawable().apply {
                    cornerRadius = Stile.dp(context, 14).toFloat()
                    setColor(ContextCompat.getColor(context, R.color.froway_card))
                    setStroke(Stile.dp(context, 1), ContextCompat.getColor(context, R.color.froway_bordo))
                }
                setPadding(
                    Stile.dp(context, 14),
                    Stile.dp(context, 12),
                    Stile.dp(context, 14),
                    Stile.dp(context, 12),
                )
                setOnClickListener { apri(voce.link) }

                addView(
                    TextView(this@CanaleActivity).apply {
                        text = voce.titolo
                        textSize = 16f
                        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                        setTextColor(ContextCompat.getColor(context, R.color.froway_testo))
                    }
                )
                if (voce.riassunto.isNotBlank()) {
                    addView(
                        Stile.nota(this@CanaleActivity, voce.riassunto).apply {
                            maxLines = 3
                            ellipsize = TextUtils.TruncateAt.END
                            setPadding(0, Stile.dp(context, 4), 0, 0)
                        }
                    )
                }
                addView(
                    TextView(this@CanaleActivity).apply {
                        // The date text is built from voce.quando, passed through
                        // Campanelli.momento and then Aspetto.quando.
                        text = "${Aspetto.quando(Campanelli.momento(voce.quando))}" +
                            "  ·  apri l'articolo"
                        textSize = 12f
                        setTextColor(ContextCompat.getColor(context, R.color.froway_oro))
                        setPadding(0, Stile.dp(context, 6), 0, 0)
                    }
                )
            }
            corpo.addView(
                riga,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    setMargins(
                        Stile.dp(this@CanaleActivity, 12),
                        0,
                        Stile.dp(this@CanaleActivity, 12),
                        Stile.dp(this@CanaleActivity, 10),
                    )
                },
            )
        }

        // Non-members stop here, because every action below acts on an existing subscription.
        if (!canale.membro) return

        // Tutto il resto riguarda la propria iscrizione.
        corpo.addView(Aspetto.filo(this, 0))
        corpo.addView(
            voce(
                simbolo(R.drawable.ic_invia),
                "Invita",
                "Manda il link del canale: chi lo apre con FroWay entra, gli altri lo leggono dal browser.",
            ) {
                // Shares plain text holding the channel name and its invitation link through the
                // system chooser. Nothing is reloaded afterwards.
                startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(
                                Intent.EXTRA_TEXT,
                                "Segui «${canale.nome}» su FroWay: ${canale.invito}",
                            ),
                        "Invita nel canale",
                    )
                )
            }
        )
        corpo.addView(
            voce(
                simbolo(R.drawable.ic_campanello),
                if (canale.silenzioso) "Riattiva le notifiche" else "Silenzia",
                if (canale.silenzioso)
                    "Gli articoli arrivano ma il telefono non suona."
                else
                    "Gli articoli continuano ad arrivare, senza la notifica.",
            ) {
                Thread {
                    // Requests the opposite of the current mute state. A failure is swallowed, and
                    // the reload that follows shows the state as read again from the store.
                    runCatching { Canali.silenzia(canale.id, !canale.silenzioso) }
                    runOnUiThread { if (!isFinishing) carica() }
                }.start()
            }
        )
        corpo.addView(
            voce(
                simbolo(R.drawable.ic_chiudi),
                if (canale.mio) "Elimina il canale" else "Esci dal canale",
                if (canale.mio)
                    "Sparisce per tutti quelli che lo seguono."
                else
                    "Non riceverai più i suoi articoli.",
            ) {
                // A confirmation dialog comes first. The owner (mio) deletes the channel for
                // everyone and anyone else leaves it, but both paths go through Canali.lascia.
                Dialogo(this)
                    .setMessage(
                        if (canale.mio) "Eliminare «${canale.nome}» per tutti?"
                        else "Uscire da «${canale.nome}»?",
                    )
                    .setNegativeButton("Annulla", null)
                    .setPositiveButton(if (canale.mio) "Elimina" else "Esci") { _, _ ->
                        Thread {
                            // lascia returns an error text, and an empty text means success, which
                            // closes the activity. An exception maps to the unreachable message
                            // and is shown as a toast.
                            val errore = runCatching { Canali.lascia(canale) }
                                .getOrElse { "Non riesco a raggiungere il deposito." }
                            runOnUiThread {
                                if (errore.isEmpty()) finish()
                                else Lingua.toast(this, errore, Toast.LENGTH_LONG).show()
                            }
                        }.start()
                    }
                    .show()
            }
        )
    }
}
