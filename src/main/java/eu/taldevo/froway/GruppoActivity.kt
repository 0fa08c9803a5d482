/*
 * Shows a chat group's info screen and lets the people who govern it change the name, image, web
 * page, menu, two admin-only rules, members and roles, and a link to a WhatsApp group. Each visit
 * and each change rebuilds the whole screen in disegna from the group stored under the id the
 * intent carries. Every change goes through fai, which runs the store update on a worker thread
 * and then redraws on the UI thread. Server and bridge lookups also run on plain threads and come
 * back through runOnUiThread, most of them checking first that the activity is not finishing.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import eu.taldevo.accesso.Forziere
import eu.taldevo.chat.PersonaChat

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/** Le informazioni di un gruppo e il suo piccolo governo: nome, immagine, pagina, menu,
 *  regole e membri. L'admin sistema anche ruoli, silenzi e chi entra o esce. */
class GruppoActivity : Activity() {

    /**
     * Request code for the image picker; onActivityResult ignores any result that carries another
     * code.
     */
    private companion object { const val SCEGLI_FOTO = 41 }

    /**
     * Set once in onCreate. disegna and onActivityResult use it to reload the group from storage
     * rather than keep a copy.
     */
    private lateinit var idGruppo: String

    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        // A missing extra leaves an empty id. If no group is found for it, disegna finishes the
        // activity on the first onResume.
        idGruppo = intent.getStringExtra("persona") ?: ""
    }

    override fun onResume() {
        super.onResume()
        // Drawing here rather than in onCreate lets the screen show changes made in other screens,
        // such as the page builder or the site screen, when the user comes back.
        disegna()
    }

    /** Sincronizza un gruppo con uno di WhatsApp. Serve il permesso di leggere le notifiche,
     *  e qui si chiede con un tocco. */
    private fun sincronizza(g: Gruppi.Gruppo) {
        // Without notification access nothing is read from WhatsApp. The dialog can open the
        // system screen, and the flow stops here; the user must start it again after returning.
        if (!Ponte.puoLeggere(this)) {
            Dialogo(this).setTitle("Serve un permesso")
                .setMessage("Per portare qui i messaggi del gruppo di WhatsApp FroWay deve leggere le notifiche di WhatsApp. Nella schermata che si apre accendi FroWay, poi torna qui.")
                .setNegativeButton("Annulla", null)
                .setPositiveButton("Apri") { _, _ -> runCatching { startActivity(Ponte.chiediPermesso()) } }
                .show()
            return
        }
        // With no install the user gets a notice. With one install the flow goes straight to
        // choosing a group, and with several the user first picks which one.
        val waInst = Ponte.installati(this)
        if (waInst.isEmpty()) { Lingua.toast(this, "Su questo telefono non c'è WhatsApp.", Toast.LENGTH_LONG).show(); return }
        if (waInst.size == 1) { sincronizzaScegliGruppo(g, waInst[0]); return }
        Dialogo(this).setTitle("Quale WhatsApp")
            .setItems(waInst.map { Ponte.nomeDi(it) }.toTypedArray()) { _, i -> sincronizzaScegliGruppo(g, waInst[i]) }
            .show()
    }

    /** Tra i gruppi di WhatsApp che il ponte ha visto, il proprietario dice qual è quello di
     *  questo gruppo. Se il ponte non ne ha ancora visti, spiega come farli apparire. */
    private fun sincronizzaScegliGruppo(g: Gruppi.Gruppo, wa: String) {
        // Only groups the bridge has already seen for this package are offered.
        val gruppi = Ponte.gruppiWhatsApp(applicationContext, wa)
        if (gruppi.isEmpty()) {
            Dialogo(this).setTitle("Nessun gruppo di ${Ponte.nomeDi(wa)}")
                .setMessage("FroWay conosce i gruppi di WhatsApp da quando ne arriva una notifica. "
                    + "Fai arrivare un messaggio nel gruppo che vuoi collegare (anche da un altro telefono), poi torna qui.")
                .setPositiveButton("Va bene", null).show()
            // Before returning, the bridge's group import setting is switched on for the context.
            Ponte.impostaImportaGruppi(applicationContext, true)
            return
        }
        Dialogo(this).setTitle("Quale gruppo di ${Ponte.nomeDi(wa)}")
            .setItems(gruppi.map { it.nome }.toTypedArray()) { _, i ->
                val scelto = gruppi[i]
                // The link is stored at once on the UI thread. Only the copy of the WhatsApp group
                // name, cut to 80 characters, goes through fai, and it reloads the group first so
                // fields changed since drawing are kept.
                Ponte.collega(applicationContext, g.id, scelto.id, wa)
                // Si tiene anche il nome del gruppo di WhatsApp: si vede nelle info.
                fai {
                    Gruppi.gruppo(applicationContext, g.id)?.let {
                        Gruppi.cambia(applicationContext, it, it.copy(whatsapp = scelto.nome.take(80)),
                            "Hai collegato il gruppo a «${scelto.nome}» di WhatsApp")
                    }
                }
            }.show()
    }

    /** Apre una voce del menu del gruppo. */
    private fun apriVoce(g: Gruppi.Gruppo, v: Gruppi.VoceMenu) {
        // Una voce per i clienti si apre sul sito dello spazio: senza, non c'è niente da aprire.
        if (v.perClienti && g.spazioSito.isBlank()) return
        // Menu entries open in the page screen with the entry's path, the group's site, the title
        // and the group id.
        startActivity(Intent(this, PaginaGruppoActivity::class.java)
            .putExtra("spazio", v.percorso).putExtra("sito", g.spazioSito)
            .putExtra("titolo", v.titolo)
            .putExtra("gruppo", g.id))
    }

    /** Aggiunge al menu una pagina del proprio spazio SoWay: la si sceglie da quelle del
     *  /mio (per chi gestisce) o da quelle del /my (per i clienti).
     *  Serve un giro di rete; se non riesce a raggiungere lo spazio, lo dice. */
    private fun aggiungiVoce(g: Gruppi.Gruppo) {
        // The toast shows at once because the lookup below runs on a worker thread and may take a
        // while.
        Lingua.toast(this, "Guardo le pagine del tuo spazio…", Toast.LENGTH_SHORT).show()
        Thread {
            val risposta = runCatching {
                // Any failure, from the call or from parsing its text as JSON, becomes a null
                // reply, which the checks below treat like an unreachable space.
                JSONObject(Spazio.chiama(Forziere(applicationContext), "chat_mio_pagine", JSONObject()))
            }.getOrNull()
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                // Only https://host is kept, the form Gruppi accepts on load.
                val sito = Uri.parse(risposta?.optString("sito") ?: "").host?.let { "https://$it" } ?: ""
                val mie = risposta?.optJSONArray("pagine")
                val clienti = risposta?.optJSONArray("clienti")
                // Adding needs at least one management page and a usable site, even when the user
                // will then pick a customer page.
                if (mie == null || mie.length() == 0 || sito.isBlank()) {
                    // Se lo spazio spiega il perché, si mostra quello.
                    Lingua.toast(this, risposta?.optString("perche")?.takeIf { it.isNotBlank() }
                        ?: "Non riesco a raggiungere il tuo spazio SoWay.", Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                // Un solo spazio per gruppo: se ne ha già uno diverso, il menu non si tocca.
                val attuale = Gruppi.gruppo(applicationContext, g.id) ?: g
                // A group's menu is tied to one site. An empty site lets any space claim it, the
                // same site lets entries be added, and a different site blocks the change.
                if (attuale.spazioSito.isNotBlank() && attuale.spazioSito != sito) {
                    Lingua.toast(this, "Il menu di questo gruppo è dello spazio ${Uri.parse(attuale.spazioSito).host}: lo cambia chi l'ha fatto.", Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                Dialogo(this).setTitle("Per chi è la pagina")
                    .setItems(arrayOf("Per chi gestisce (il tuo /mio)", "Per i clienti (/my)")) { _, i ->
                        val perClienti = i == 1
                        // Index 1 of the audience list chooses customer pages; a missing array
                        // gives an empty list of choices.
                        val pagine = if (perClienti) clienti else mie
                        val arr = pagine ?: JSONArray()
                        val voci = (0 until arr.length()).map { arr.getJSONObject(it) }
                        Dialogo(this)
                            .setTitle(if (perClienti) "Pagina di /my" else "Pagina di /mio")
                            .setItems(voci.map { p ->
                                // Le pagine di un gruppo di pagine hanno il suo nome davanti.
                                val gr = p.optString("gruppo")
                                // A page in a named group other than "Clienti" is labelled with
                                // its group, a dot, then its title; group Shop and title Hours
                                // show as "Shop · Hours".
                                if (gr.isBlank() || gr == "Clienti") p.optString("titolo")
                                else gr + " · " + p.optString("titolo")
                            }.toTypedArray()) { _, j ->
                                val p = voci[j]
                                // Titles are cut to 60 characters, and the audience string goes in
                                // as the third value.
                                val voce = Gruppi.VoceMenu(p.optString("titolo").take(60),
                                    p.optString("percorso"),
                                    if (perClienti) "clienti" else "admin")
                                fai {
                                    // Reloaded inside the worker so the duplicate check sees
                                    // entries added since the dialog opened.
                                    val agg = Gruppi.gruppo(applicationContext, g.id) ?: g
                                    // Nothing is saved when an entry with the same path and the
                                    // same audience field already exists, so picking the same page
                                    // twice adds it only once. The site is saved together with the
                                    // entry.
                                    if (agg.menu.none { it.percorso == voce.percorso && it.chi == voce.chi })
                                        Gruppi.cambia(applicationContext, agg,
                                            agg.copy(spazioSito = sito, menu = agg.menu + voce),
                                            "Hai aggiunto «${voce.titolo}» al menu del gruppo")
                                }
                            }.show()
                    }.show()
            }
        }.start()
    }

    /** Sceglie o toglie l'immagine del gruppo. */
    private fun sceltaFoto(g: Gruppi.Gruppo) {
        // The list has the choose entry at 0 and, only when an image exists, the remove entry at
        // 1, so index 1 always means removal.
        val voci = mutableListOf("Scegli un'immagine")
        if (g.foto.isNotBlank()) voci.add("Togli l'immagine")
        Dialogo(this).setTitle("Immagine del gruppo")
            .setItems(voci.toTypedArray()) { _, i ->
                if (i == 1) { fai { Gruppi.cambiaFoto(applicationContext, g, null) }; return@setItems }
                try {
                    // The picked image comes back in onActivityResult under SCEGLI_FOTO. If no app
                    // handles the picker intent, the start call throws and a notice is shown
                    // instead.
                    startActivityForResult(Intent(Intent.ACTION_GET_CONTENT)
                        .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), SCEGLI_FOTO)
                } catch (e: Exception) {
                    Lingua.toast(this, "Su questo telefono non c'è un'app per scegliere le immagini.", Toast.LENGTH_LONG).show()
                }
            }.show()
    }

    @Deprecated("Activity semplice: niente libreria dei risultati")
    override fun onActivityResult(codice: Int, esito: Int, dati: Intent?) {
        super.onActivityResult(codice, esito, dati)
        val uri = dati?.data
        // A result with another code, a cancelled pick or a missing uri is ignored.
        if (codice != SCEGLI_FOTO || esito != RESULT_OK || uri == null) return
        // The group is looked up again by id, and nothing happens if it is gone.
        val g = Gruppi.gruppo(this, idGruppo) ?: return
        Thread {
            // cambiaFoto reports success as a Boolean. A thrown exception also counts as false, so
            // both cases end in the same notice.
            val ok = runCatching { Gruppi.cambiaFoto(applicationContext, g, uri) }.getOrDefault(false)
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                // The image change has already run on the worker thread, so a success only needs a
                // redraw.
                if (ok) disegna() else Lingua.toast(this, "Non riesco a usare questa immagine.", Toast.LENGTH_LONG).show()
            }
        }.start()
    }

    /** Fa il cambiamento in un altro thread, poi la schermata si rifà. */
    private fun fai(azione: () -> Unit) {
        // Store calls run off the UI thread.
        Thread {
            // A failing action is swallowed and the screen is still redrawn, so the user sees the
            // stored state whether or not the change took.
            runCatching { azione() }
            // The redraw runs after the action has finished, so it shows the updated group; a
            // finishing activity is left alone.
            runOnUiThread { if (!isFinishing) disegna() }
        }.start()
    }

    private fun disegna() {
        // The screen is always built from the stored group, and a group that no longer exists
        // closes the activity.
        val g = Gruppi.gruppo(this, idGruppo) ?: run { finish(); return }
        val pagina = pagina("Info gruppo")
        val admin = Gruppi.sonoAdmin(this, g)
        // This is asked separately from admin status and only decides whether the rename entry
        // appears.
        val puoModificare = Gruppi.possoModificare(this, g)

        // - L'intestazione: immagine, nome, quanti siamo.
        val testata = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, Stile.dp(this@GruppoActivity, 28), 0, Stile.dp(this@GruppoActivity, 20))
        }
        val tondo = Aspetto.tondo(this, Gruppi.comePersona(this, g), 110)
        // Only admins can tap the round image, which opens the choose-or-remove dialog.
        if (admin) tondo.setOnClickListener { sceltaFoto(g) }   // chi governa, la cambia
        testata.addView(tondo)
        if (admin) testata.addView(Stile.nota(this,
            if (g.foto.isBlank()) "Tocca per mettere un'immagine" else "Tocca per cambiarla").apply {
            gravity = Gravity.CENTER; setPadding(0, Stile.dp(this@GruppoActivity, 6), 0, 0)
        })
        testata.addView(TextView(this).apply {
            text = g.nome; textSize = 23f; gravity = Gravity.CENTER
            setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(this@GruppoActivity, R.color.froway_testo))
            setPadding(Stile.dp(this@GruppoActivity, 16), Stile.dp(this@GruppoActivity, 14),
                Stile.dp(this@GruppoActivity, 16), Stile.dp(this@GruppoActivity, 2))
        })
        // A group the user has left shows that fact in place of the member count.
        testata.addView(Stile.nota(this,
            if (g.fuori) "Non fai più parte di questo gruppo"
            else "Gruppo · ${g.membri.size} membri").apply { gravity = Gravity.CENTER })
        pagina.addView(testata); pagina.addView(Aspetto.filo(this, 0))

        // - Il nome lo cambia chi può modificare il gruppo.
        if (puoModificare) pagina.addView(voce(simbolo(R.drawable.ic_chat), "Cambia il nome", "") {
            val campo = EditText(this).apply { setText(g.nome); setSelection(g.nome.length) }
            Dialogo(this).setTitle("Nome del gruppo").setView(campo)
                .setNegativeButton("Annulla", null)
                .setPositiveButton("Salva") { _, _ ->
                    val nuovo = campo.text.toString().trim().take(60)
                    // The new name is trimmed and cut to 60 characters. An empty or unchanged name
                    // saves nothing.
                    if (nuovo.isNotEmpty() && nuovo != g.nome) fai {
                        Gruppi.cambia(applicationContext, g, g.copy(nome = nuovo),
                            "Hai cambiato il nome in «$nuovo»")
                    }
                }.show()
        })

        // - La pagina del gruppo: i membri la aprono qui; l'admin può anche modificarla sul
        //   sito o, se l'ha fatta dall'app, rifarla da qui.
        val fogliMio = admin && Gruppi.foglioMio(this, g.id).isNotBlank()
        if (g.pagina.isNotBlank()) {
            pagina.addView(voce(simbolo(R.drawable.ic_file), "Pagina del gruppo",
                Uri.parse(g.pagina).host ?: "") {
                // Non-admins open the page directly. Admins get a list of actions, which includes
                // rebuilding only when fogliMio is true.
                if (!admin) apriPagina(g) else {
                    // Keeping each label paired with its action keeps the tapped index matched to
                    // what runs, whichever entries were added.
                    val scelte = mutableListOf<Pair<String, () -> Unit>>(
                        "Apri" to { apriPagina(g) },
                        "Modifica sul sito (browser)" to { modificaSulSito(g.pagina) })
                    if (fogliMio) scelte.add("Rifai dall'app" to {
                        startActivity(Intent(this, CostruttorePaginaActivity::class.java)
                            .putExtra("gruppo", g.id))
                    })
                    Dialogo(this).setTitle("Pagina del gruppo")
                        .setItems(scelte.map { it.first }.toTypedArray()) { _, i -> scelte[i].second() }
                        .show()
                }
            })
        }
        // Il costruttore: la pagina si compone dall'app.
        if (admin && !fogliMio) pagina.addView(voce(simbolo(R.drawable.ic_nuova_chat),
            if (g.pagina.isBlank()) "Crea la pagina del gruppo" else "Fai tu la pagina del gruppo",
            "Una pagina web sul tuo sito SoWay: la componi qui, i membri la trovano nelle info") {
            startActivity(Intent(this, CostruttorePaginaActivity::class.java).putExtra("gruppo", g.id))
        })
        if (admin && !fogliMio) {
            pagina.addView(voce(simbolo(R.drawable.ic_file),
                if (g.pagina.isBlank()) "Collega una pagina che hai già" else "Cambia l'indirizzo della pagina",
                "Una pagina del menu del tuo sito, o un indirizzo https://") {
                Dialogo(this).setTitle("Pagina del gruppo")
                    .setItems(arrayOf("Scegli dal menu del tuo sito", "Scrivi l'indirizzo"))
                    { _, i -> if (i == 0) scegliDalMenu(g) else scriviIndirizzo(g) }
                    .setNegativeButton("Annulla", null).show()
            })
        }
        // - Il sito sul telefono: se c'è già l'indirizzo, la voce lo mostra.
        if (admin && SitoSegreto.disponibile(this)) pagina.addView(
            voce(simbolo(R.drawable.ic_file), "Sito sul tuo telefono",
                SitoSegreto.indirizzoWeb(this).removePrefix("https://").trimEnd('/').ifBlank {
                    "Un indirizzo tuo.pagine.example: le pagine stanno su questo telefono"
                }) { sitoSulTelefono(g) })

        // - AI nel gruppo: un'AI della rubrica in ascolto. Lo decide l'admin.
        if (admin) {
            // Looks up which AI listens in the group's chat thread. The subtitle names it and
            // whether it answers always or only when tagged, and it falls back to a hint when
            // there is no listener or no matching AI.
            val al = AssistenteInAscolto.di(this, g.filo)
            val quale = al?.let { imp ->
                Assistenti.una(this, imp.aiId)?.nome?.let {
                    "$it · " + if (imp.modo == AssistenteInAscolto.Modo.SEMPRE)
                        "in automatico" else "quando la taggano"
                }
            } ?: "Metti un'AI della tua rubrica in ascolto: risponde da sola o quando scrivono @nome"
            pagina.addView(voce(simbolo(R.drawable.ic_chat),
                "AI nel gruppo", quale) {
                startActivity(Intent(this, AiNellaChatActivity::class.java)
                    .putExtra("chat", g.filo))
            })
        }

        // - Il menu del gruppo: le voci per chi gestisce si vedono solo se lo spazio è per me
        //   (senza spazio vale «/mio»), quelle per i clienti sempre.
        val spazio = Gruppi.spazioPerMe(this, g.copy(spazio = g.spazio.ifBlank { "/mio" }))
        // Customer entries are always listed; management entries are listed only when spazio is
        // true.
        val menu = g.menu.filter { it.perClienti || spazio }
        // The section appears when there are entries to show, and always for admins so they can
        // reach the add entry.
        if (menu.isNotEmpty() || admin) {
            pagina.addView(Stile.etichetta(this, "Menu del gruppo").apply {
                setPadding(Stile.dp(this@GruppoActivity, 16), Stile.dp(this@GruppoActivity, 14),
                    Stile.dp(this@GruppoActivity, 16), Stile.dp(this@GruppoActivity, 4))
            })
            menu.forEach { v: Gruppi.VoceMenu ->
                pagina.addView(voce(simbolo(if (v.perClienti) R.drawable.ic_persona
                        else R.drawable.ic_file),
                    v.titolo,
                    if (v.perClienti) "Per i clienti · accedi col tuo account"
                    else "Per chi gestisce · il tuo spazio SoWay") {
                    // Non-admins just open the entry; admins get a small list of actions.
                    if (!admin) return@voce apriVoce(g, v)
                    // pos is the index in the full menu, not in the filtered list, so the first
                    // stored entry never offers to move up.
                    val pos = g.menu.indexOf(v)
                    val voci = buildList {
                        add("Apri"); add("Togli dal menu")
                        if (pos > 0) add("Sposta su")
                    }
                    Dialogo(this).setTitle(v.titolo).setItems(voci.toTypedArray()) { _, i ->
                        val attuale = Gruppi.gruppo(applicationContext, g.id) ?: g
                        when (voci[i]) {
                            "Apri" -> apriVoce(g, v)
                            "Togli dal menu" -> fai { Gruppi.cambia(applicationContext, attuale,
                                attuale.copy(menu = attuale.menu - v),
                                "Hai tolto «${v.titolo}» dal menu del gruppo") }
                            else -> fai {   // sposta su
                                val lista = attuale.menu.toMutableList()
                                // The entry is found again in the fresh list and swapped with the
                                // one before it. For [A, B, C] with C at 2, removeAt gives C and
                                // leaves [A, B], then add at 1 gives [A, C, B]. If the entry is
                                // first or gone, the order is unchanged but still saved.
                                val p = lista.indexOf(v)
                                if (p > 0) lista.add(p - 1, lista.removeAt(p))
                                Gruppi.cambia(applicationContext, attuale,
                                    attuale.copy(menu = lista), "Hai riordinato il menu del gruppo")
                            }
                        }
                    }.show()
                })
            }
        }
        if (admin) pagina.addView(voce(simbolo(R.drawable.ic_nuova_chat),
            "Aggiungi una voce al menu",
            "Una pagina del tuo spazio SoWay: per chi gestisce (/mio) o per i clienti (/my)") {
            aggiungiVoce(g)
        })

        // - WhatsApp: l'admin collega il gruppo a uno di WhatsApp, o lo scollega. Chi non è
        //   admin, se il gruppo non è collegato da qui, sceglie se mandare i suoi messaggi anche là.
        val collegato = Ponte.collegatoA(this, g.id)
        if (admin) {
            val dettaglio = if (collegato.isEmpty())
                "Scegli un gruppo di WhatsApp: i messaggi di là arrivano qui, e i tuoi di qui vanno là"
            else {
                // The name comes from the contact matching the link, or from the WhatsApp name
                // saved in the group record.
                val nomeWa = Rubrica.personaVera(this, collegato)?.nome ?: g.whatsapp
                val quale = Ponte.pacchetto(this, collegato)?.let { Ponte.nomeDi(it) } ?: "WhatsApp"
                "«$nomeWa» · $quale"
            }
            pagina.addView(voce(simbolo(R.drawable.ic_chat),
                if (collegato.isEmpty()) "Sincronizza con WhatsApp" else "Sincronizzato con WhatsApp",
                dettaglio) {
                // An unlinked group starts the link flow. A linked one asks before unlinking,
                // which drops the bridge link at once and clears the saved name through fai.
                if (collegato.isEmpty()) sincronizza(g)
                else Dialogo(this).setTitle("Sincronizzato con WhatsApp")
                    .setMessage("I messaggi del gruppo di WhatsApp arrivano qui e i tuoi vanno anche là. Scollegare?")
                    .setNegativeButton("Lascia", null)
                    .setPositiveButton("Scollega") { _, _ ->
                        Ponte.scollega(applicationContext, g.id)
                        fai {
                            Gruppi.gruppo(applicationContext, g.id)?.let {
                                Gruppi.cambia(applicationContext, it, it.copy(whatsapp = ""),
                                    "Hai scollegato il gruppo da WhatsApp")
                            }
                        }
                    }.show()
            })
        }
        // Shown when the group record has a WhatsApp name but this device has no link for the
        // group.
        if (g.whatsapp.isNotBlank() && collegato.isEmpty()) {
            val riga = voce(simbolo(R.drawable.ic_chat),
                "Manda i miei messaggi anche su WhatsApp",
                "Il gruppo è collegato a «${g.whatsapp}» su WhatsApp. Se ci sei anche tu, i"
                    + " messaggi che scrivi qui partono anche là, dal tuo WhatsApp. Quelli di là li"
                    + " porta qui l'admin.")
            riga.addView(Switch(this).apply {
                // The saved state is set before the listener is attached, so drawing the switch
                // does not write the setting back.
                isChecked = Ponte.anchePerMe(this@GruppoActivity, g.id)
                setOnCheckedChangeListener { _, acceso -> Ponte.impostaAnchePerMe(applicationContext, g.id, acceso) }
            })
            pagina.addView(riga)
        }

        // - Le due regole del «solo admin»: le cambia solo l'admin, gli altri le vedono soltanto.
        regola(pagina, admin, "Scrivono solo gli admin",
            "Gli altri membri leggono e reagiscono, ma non mandano messaggi.", g.soloAdminScrivono) {
            // Each toggle saves the flag along with a message that states the new state.
            fai { Gruppi.cambia(applicationContext, g, g.copy(soloAdminScrivono = it),
                if (it) "Ora scrivono solo gli admin" else "Ora possono scrivere tutti") }
        }
        regola(pagina, admin, "Solo gli admin cambiano nome e info",
            "Spento, il nome del gruppo lo può cambiare chiunque ne faccia parte.", g.soloAdminModificano) {
            fai { Gruppi.cambia(applicationContext, g, g.copy(soloAdminModificano = it),
                if (it) "Ora solo gli admin cambiano le info" else "Ora tutti possono cambiare le info") }
        }
        pagina.addView(Aspetto.filo(this, 0))

        // - I membri: prima gli admin, poi i moderatori, poi gli altri.
        pagina.addView(Stile.etichetta(this, "${g.membri.size} membri").apply {
            setPadding(Stile.dp(this@GruppoActivity, 16), Stile.dp(this@GruppoActivity, 14),
                Stile.dp(this@GruppoActivity, 16), Stile.dp(this@GruppoActivity, 4))
        })
        if (admin) pagina.addView(voce(simbolo(R.drawable.ic_nuova_chat),
            "Aggiungi membri", "") { aggiungi(g) })
        // Reduced to digits. Below it is compared with member ids so that nobody gets actions on
        // their own row.
        val mioNumero = Rubrica.mioNumero(this).filter { it.isDigit() }
        val puoGovernare = Gruppi.sonoModeratore(this, g)
        // The sort is stable: admins come first, then moderators, then the rest, each group in
        // stored order. Members plain, mod, admin come out as admin, mod, plain.
        g.membri.sortedWith(compareByDescending<Gruppi.Membro> { it.admin }.thenByDescending { it.moderatore }).forEach { m ->
            val nome = Gruppi.nomeDi(this, m.numero)
            // A member missing from the contacts gets a Persona built from the id, name, number
            // and an empty list, so the avatar can still be drawn.
            val persona = Rubrica.personaVera(this, m.id) ?: Rubrica.Persona(m.id, nome, m.numero, emptyList())
            // The first match wins, so the creator shows as creator even when also marked admin,
            // and a name starting with + reads as an unknown number. A silenced admin reads "Admin
            // · silenziato".
            val ruolo = when {
                m.numero == g.creatore -> "Ha creato il gruppo · admin"
                m.admin -> "Admin"
                m.moderatore -> "Moderatore"
                nome.startsWith("+") -> "Non è fra i tuoi contatti"
                else -> m.numero
            } + (if (g.silenziato(m.numero)) " · silenziato" else "")
            // Toccarlo: gli admin lo governano; i moderatori governano i semplici. Nessuno
            // governa se stesso o chi ha creato il gruppo.
            val azioni = if ((admin || (puoGovernare && m.semplice)) && m.id != mioNumero && m.numero != g.creatore) {
                { azioniSu(g, m, nome) }
            } else null
            pagina.addView(voce(Aspetto.tondo(this, persona, 44), nome, ruolo, azioni))
        }
        pagina.addView(Aspetto.filo(this, 0))
        // A member still in the group can leave. After leaving, the same place offers to delete
        // the group from this device.
        if (!g.fuori) pagina.addView(voce(simbolo(R.drawable.ic_esci), "Esci dal gruppo",
            "Gli altri vedono che sei uscito. La conversazione ti resta da leggere.") {
            Dialogo(this).setMessage("Uscire da «${g.nome}»?")
                .setNegativeButton("Annulla", null)
                .setPositiveButton("Esci") { _, _ -> fai { Gruppi.esci(applicationContext, g) } }
                .show()
        }) else pagina.addView(voce(simbolo(R.drawable.ic_chiudi), "Elimina il gruppo",
            "Toglie la conversazione da questo telefono.") {
            // Clears the chat thread through PersonaChat.cambia with a lambda that returns null,
            // then forgets the group and returns home, clearing the activities above it. All of
            // this runs on the UI thread.
            PersonaChat.cambia(this, g.filo) { null }
            Gruppi.dimentica(this, g.id)
            startActivity(Intent(this, CasaActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        })
    }

    /** Apre la pagina del gruppo dentro FroWay, col nome del gruppo come titolo. */
    private fun apriPagina(g: Gruppi.Gruppo) {
        // The page address and group name go to the page screen, where the name is the title.
        startActivity(Intent(this, PaginaGruppoActivity::class.java)
            .putExtra("indirizzo", g.pagina).putExtra("titolo", g.nome)
            .putExtra("gruppo", g.id))
    }

    /** Una «voce» col suo interruttore a destra: quando è l'admin a governare, quello si
     *  accende e si spegne; per gli altri resta come stato, che non si tocca. */
    private fun regola(layout: LinearLayout, puoGovernare: Boolean, nome: String, parla: String,
                       acceso: Boolean, alCambiare: (Boolean) -> Unit) {
        // Rule rows use the lock icon, and the switch is appended to the row that voce returns.
        val riga = voce(simbolo(R.drawable.ic_lucchetto), nome, parla)
        riga.addView(Switch(this).apply {
            isChecked = acceso
            // A disabled switch shows the state but cannot be toggled, so the callback only runs
            // for admins.
            isEnabled = puoGovernare
            // The listener is attached after isChecked is set, so the initial state does not
            // trigger a save.
            setOnCheckedChangeListener { _, nuovo -> alCambiare(nuovo) }
        })
        layout.addView(riga)
    }

    /** Una pagina del menu del proprio sito scelta come pagina del gruppo: se ne tiene
     *  l'indirizzo. */
    private fun scegliDalMenu(g: Gruppi.Gruppo) {
        val forziere = Forziere(applicationContext)
        Thread {
            val risposta = runCatching {
                // Errors from the call or from parsing become a null reply.
                JSONObject(Spazio.chiama(forziere, "chat_sito_pagine", JSONObject()))
            }.getOrNull()
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                val pagine = risposta?.optJSONArray("pagine")
                // A missing page list counts as failure, and the server's error text is shown when
                // there is one.
                if (pagine == null) {
                    Lingua.toast(this, risposta?.optString("errore")?.takeIf { it.isNotBlank() }
                        ?: "Non riesco a raggiungere il tuo spazio SoWay.", Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                val voci = (0 until pagine.length()).map { pagine.getJSONObject(it) }
                // An empty list is a separate case from a failed call and gets its own notice.
                if (voci.isEmpty()) {
                    Lingua.toast(this, "Il menu del tuo sito non ha pagine.", Toast.LENGTH_LONG).show(); return@runOnUiThread
                }
                Dialogo(this).setTitle("Le pagine del tuo sito")
                    .setItems(voci.map { "${it.optString("titolo")}  ·  ${it.optString("percorso")}" }.toTypedArray()) { _, i ->
                        val url = voci[i].optString("url")
                        // Only the page's url is stored; picking the current page saves nothing.
                        if (url != g.pagina) fai {
                            Gruppi.cambia(applicationContext, g, g.copy(pagina = url),
                                "Hai messo una pagina al gruppo")
                        }
                    }
                    .setNegativeButton("Annulla", null).show()
            }
        }.start()
    }

    /** Apre nel browser l'editor del proprio sito sulla pagina del gruppo: il link lo dà lo
     *  spazio SoWay. */
    private fun modificaSulSito(indirizzo: String) {
        val forziere = Forziere(applicationContext)
        Lingua.toast(this, "Apro l'editor del sito…", Toast.LENGTH_SHORT).show()
        Thread {
            val risposta = runCatching {
                JSONObject(Spazio.chiama(forziere, "chat_sito_modifica",
                    JSONObject().put("indirizzo", indirizzo)))
            }.getOrNull()
            runOnUiThread {
                // A url is used only when the reply has ok set to true and the url is not empty;
                // otherwise the server's error or the generic notice is shown.
                val url = risposta?.takeIf { it.optBoolean("ok") }?.optString("url") ?: ""
                if (url.isEmpty()) {
                    Lingua.toast(this, risposta?.optString("errore")?.takeIf { it.isNotBlank() }
                        ?: "Non riesco a raggiungere il tuo spazio SoWay.", Toast.LENGTH_LONG).show()
                } else runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            }
        }.start()
    }

    /** Il sito sul telefono: prima si sveglia il server dei siti, poi, se c'è già il nome, si
     *  apre il sito; se no, lo si chiede. */
    private fun sitoSulTelefono(g: Gruppi.Gruppo) {
        Thread {
            val info = runCatching {
                Deposito.sveglio(applicationContext)
                // check throws IllegalStateException when the server is not ready. That turns the
                // whole lookup into a failure and the notice below.
                check(Deposito.pronto(applicationContext))
                Deposito.sito("mio")
            }
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                if (info.isFailure) Lingua.toast(this, "Il server dei siti non risponde: riprova.", Toast.LENGTH_LONG).show()
                info.getOrNull()?.let { i ->
                    val nome = i.optString("nome")
                    // A blank name means no site has been taken yet, so the user is asked for one;
                    // otherwise the site opens.
                    if (nome.isBlank()) chiediNomeSito(g) else apriSitoWeb(g, nome, i.optString("indirizzo"))
                }
            }
        }.start()
    }

    /** Si chiede il nome del sito e, al tocco, lo si prende. */
    private fun chiediNomeSito(g: Gruppi.Gruppo) {
        val casella = EditText(this).apply {
            hint = "ilmiogruppo"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        Dialogo(this).setTitle("Il nome del tuo sito").setView(casella)
            .setMessage("Diventa nome.pagine.example. Lettere minuscole, numeri e trattini, da 3 a 30. Ne hai uno solo: lo puoi collegare a più gruppi.")
            .setNegativeButton("Annulla", null)
            .setPositiveButton("Prendi") { _, _ ->
                val nome = casella.text.toString().trim().lowercase(Locale.ROOT)
                Thread {
                    // On success the site opens with the name and address the server returned. On
                    // failure the exception message is shown, or a generic one.
                    runCatching { Deposito.sito("prendi", JSONObject().put("nome", nome)) }.fold(
                        { i -> runOnUiThread { if (!isFinishing) apriSitoWeb(g, i.optString("nome"), i.optString("indirizzo")) } },
                        { e -> runOnUiThread { if (!isFinishing) Lingua.toast(this, e.message ?: "Nome non preso.", Toast.LENGTH_LONG).show() } })
                }.start()
            }.show()
    }

    /** Salva il sito web, lo mette come pagina del gruppo se non lo è già, e apre la
     *  schermata del sito. */
    private fun apriSitoWeb(g: Gruppi.Gruppo, nome: String, indirizzo: String) {
        // The web name and address are saved before the site screen is opened.
        SitoSegreto.impostaWeb(applicationContext, nome, indirizzo)
        // The page update runs in the background while the site screen starts at once, and it is
        // skipped when the address is already the group's page.
        if (g.pagina != indirizzo) fai { Gruppi.cambia(applicationContext, g, g.copy(pagina = indirizzo), "Hai messo il sito del gruppo") }
        startActivity(Intent(this, SitoSegretoActivity::class.java).putExtra("sito_web", true))
    }

    /** Un indirizzo https:// scritto a mano: qui si controlla soltanto che ne abbia la forma. */
    private fun scriviIndirizzo(g: Gruppi.Gruppo) {
        val campo = EditText(this).apply {
            // The current address is filled in, or just the scheme when there is none, with the
            // cursor placed at the end.
            setText(g.pagina.ifBlank { "https://" }); setSelection(text.length)
        }
        Dialogo(this).setTitle("Pagina del gruppo").setView(campo)
            .setNegativeButton("Annulla", null)
            .setNeutralButton("Togli") { _, _ ->
                if (g.pagina.isNotBlank()) fai {
                    Gruppi.cambia(applicationContext, g, g.copy(pagina = ""),
                        "Hai tolto la pagina del gruppo")
                }
            }
            .setPositiveButton("Collega") { _, _ ->
                val url = campo.text.toString().trim()
                if (!url.matches(Regex("^https://[^\\s<>\"']{4,300}$"))) {
                    Lingua.toast(this, "Serve un indirizzo che comincia con https://", Toast.LENGTH_LONG).show()
                    return@setPositiveButton
                }
                // An unchanged address is not saved again.
                if (url != g.pagina) fai {
                    Gruppi.cambia(applicationContext, g, g.copy(pagina = url), "Hai messo una pagina al gruppo")
                }
            }.show()
    }

    /** L'admin nomina, silenzia e toglie; un moderatore silenzia e toglie solo i membri semplici. */
    private fun azioniSu(g: Gruppi.Gruppo, m: Gruppi.Membro, nome: String) {
        // Admin status is checked again when the dialog opens.
        val governo = Gruppi.sonoAdmin(this, g)
        val voci = buildList {
            if (governo) {
                // The admin entry flips the current flag, and the moderator entry is offered only
                // for members who are not admins.
                add((if (m.admin) "Togli il ruolo di admin" else "Nomina admin del gruppo") to {
                    fai { Gruppi.nomina(applicationContext, g, m.numero, !m.admin) }
                })
                if (!m.admin) add((if (m.moderatore) "Togli il ruolo di moderatore" else "Nomina moderatore") to {
                    fai { Gruppi.moderatore(applicationContext, g, m.numero, !m.moderatore) }
                })
            }
            // Admins always get these entries; anyone else gets them only for plain members.
            if (governo || m.semplice) {
                // The label and the value both follow the current silence state: 0 for a silenced
                // member, otherwise 60, for the hour the label names.
                add((if (g.silenziato(m.numero)) "Ridagli la parola" else "Silenzia per un'ora") to {
                    fai { Gruppi.silenzia(applicationContext, g, m.numero,
                        if (g.silenziato(m.numero)) 0 else 60) }
                })
                add("Togli $nome dal gruppo" to { fai { Gruppi.togli(applicationContext, g, m.numero) } })
                add("Banna $nome (non potrà tornare)" to { fai { Gruppi.banna(applicationContext, g, m.numero) } })
            }
        }
        // Labels and actions are kept in pairs, so the tapped index runs the matching action.
        Dialogo(this).setTitle(nome)
            .setItems(voci.map { it.first }.toTypedArray()) { _, i -> voci[i].second() }.show()
    }

    /** Si aggiungono i contatti FroWay che non sono già membri. */
    private fun aggiungi(g: Gruppi.Gruppo) {
        // Contacts already in the group are left out; membership is checked with a plus added in
        // front of the contact id.
        val possibili = Rubrica.persone(this).filter { g.membro("+" + it.id) == null }
        if (possibili.isEmpty()) {
            Lingua.toast(this, "Tutti i tuoi contatti su FroWay sono già nel gruppo.", Toast.LENGTH_LONG).show(); return
        }
        // One flag per offered contact, updated as boxes are ticked and read when Aggiungi is
        // pressed.
        val scelti = BooleanArray(possibili.size)
        Dialogo(this).setTitle("Aggiungi membri")
            .setMultiChoiceItems(possibili.map { it.nome }.toTypedArray(), scelti) { _, i, v -> scelti[i] = v }
            .setNegativeButton("Annulla", null)
            .setPositiveButton("Aggiungi") { _, _ ->
                val qualcuno = possibili.filterIndexed { i, _ -> scelti[i] }
                // Nothing is saved when no contact was ticked.
                if (qualcuno.isNotEmpty()) fai { Gruppi.aggiungi(applicationContext, g, qualcuno) }
            }.show()
    }
}
