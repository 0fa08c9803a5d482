/*
 * Shows the info screen for one contact, looked up from the "persona" intent extra, and closes at
 * once if no contact matches. The page is built top to bottom: a header with the picture, name and
 * number; then, for ids without the "g:" prefix, rows for the contact's own name and info, adding
 * to contacts, AI settings, the WhatsApp bridge and blocking. After that come the encryption note
 * and a group of rows for each device, then the media count and clearing the chat. Several rows
 * save a choice through a helper object and then call recreate(), so the whole page is rebuilt
 * with the new state. The v2 key row starts as "Controllo…" and is filled in later from a
 * background thread.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat
import eu.taldevo.chat.PersonaChat
import eu.taldevo.froway.Lingua.t
import eu.taldevo.froway.Lingua.toast
import java.io.File

/** Info contatto: l'impronta da confrontare, media in chat, blocca. */
class PersonaActivity : Activity() {

  override fun onCreate(b: Bundle?) {
    super.onCreate(b)
    val c: Context = this; val act = this
    // A missing extra becomes an empty string for the lookup; if nothing matches, return leaves
    // onCreate before any view is built.
    val p = Rubrica.persona(c, intent.getStringExtra("persona") ?: "") ?: run { finish(); return }
    val pag = act.pagina("Info contatto")

    val testa = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      setPadding(0, Stile.dp(c, 28), 0, Stile.dp(c, 20)) }
    testa.addView(Aspetto.tondo(c, p, 110))
    testa.addView(TextView(c).apply { text = p.nome; textSize = 23f
      gravity = Gravity.CENTER
      setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
      setTextColor(ContextCompat.getColor(c, R.color.froway_testo))
      setPadding(0, Stile.dp(c, 14), 0, Stile.dp(c, 2)) })
    testa.addView(Stile.nota(c, p.numero).apply { gravity = Gravity.CENTER })
    pag.addView(testa)
    pag.addView(Aspetto.filo(c, 0))

    // Nome con cui la persona si presenta e info che ha scelto lei.
    if (!p.id.startsWith("g:")) {
      // Everything from here down to the block row runs only for ids without the "g:" prefix;
      // other ids go straight to the encryption rows.
      val nomePreso = Profilo.nomeDi(c, p.id); val info = Profilo.infoDi(c, p.id)
      // The row appears when there is info, or a chosen name for a known contact. With info "ciao"
      // and name "Ana" the title is "ciao" and the subtitle is "Info · si presenta come ~Ana".
      // With no info the title is "~Ana". For an unknown contact with info, the subtitle is just
      // "Info".
      if (info.isNotBlank() || (nomePreso.isNotBlank() && !p.sconosciuto))
        pag.addView(act.voce(act.simbolo(R.drawable.ic_persona),
          if (info.isNotBlank()) info else "~$nomePreso",
          if (info.isNotBlank()) "Info" + (if (nomePreso.isNotBlank() && !p.sconosciuto) " · si presenta come ~$nomePreso" else "")
          else "Il nome che si è dato"))

      // Chi non è in rubrica si può aggiungere ai contatti.
      if (p.sconosciuto) pag.addView(act.voce(act.simbolo(R.drawable.ic_nuova_chat),
        "Aggiungi ai contatti", "Non è fra i tuoi contatti: lo vedi col suo numero.") {
        // If starting the contacts intent throws anything, a toast is shown instead of crashing.
        try { act.startActivity(Rubrica.perSalvare(act, p)) }
        catch (t: Throwable) { toast(act, "Su questo telefono non c'è un'app dei contatti.", 1).show() } })

      // AI in ascolto in questa chat.
      if (!p.ai) {
        // The listening-AI row is not shown for contacts that are themselves AIs.
        val imp = AssistenteInAscolto.di(c, p.id)
        // The subtitle names the assigned AI and its mode, with SEMPRE shown as "in automatico"
        // and any other mode as "quando la taggano". If nothing is assigned, or the aiId no longer
        // resolves to an AI, the generic text below is used.
        val sub = imp?.let { i -> Assistenti.una(c, i.aiId)?.nome?.let { "$it · " + (if (i.modo == AssistenteInAscolto.Modo.SEMPRE) "in automatico" else "quando la taggano") } }
          ?: "Un'AI della tua rubrica che risponde a ${p.nome}, da sola o quando la tagga"
        pag.addView(act.voce(act.simbolo(R.drawable.ic_chat), "AI in ascolto", sub) {
          act.startActivity(Intent(act, AiNellaChatActivity::class.java).putExtra("chat", p.id)) })
      }

      // Le AI in questa chat: ognuna si accende o spegne qui, toccandola si modifica.
      pag.addView(Stile.etichetta(c, "AI in questa chat").apply {
        setPadding(Stile.dp(c, 16), Stile.dp(c, 14), Stile.dp(c, 16), Stile.dp(c, 2)) })
      // Each AI in the book gets a row. The subtitle keeps only the model after its last '/', so
      // "vendor/model-x" shows "model-x"; a model with no '/' is shown whole.
      for (ai in Assistenti.tutte(c)) {
        val riga = act.voce(act.simbolo(R.drawable.ic_chat), "@${ai.nome}",
          "${ai.modello.substringAfterLast('/')} · " +
          (if (ai.strumenti.isEmpty()) "senza strumenti" else "${ai.strumenti.size} strumenti di SoWay") +
          " · tocca per cambiarla") {
          act.startActivity(Intent(act, AiActivity::class.java).putExtra("ai", ai.id)) }
        // isChecked is set before the listener is attached, so the initial state does not trigger
        // accendiIn. Toggling the switch saves at once without rebuilding the page.
        val sw = android.widget.Switch(c).apply { isChecked = Assistenti.accesaIn(c, p.id, ai)
          setOnCheckedChangeListener { _, v -> Assistenti.accendiIn(act, p.id, ai, v) } }
        riga.addView(sw); pag.addView(riga)
      }
      pag.addView(act.voce(act.simbolo(R.drawable.ic_nuova_chat), "Nuova AI",
        "Nome, istruzioni, modello e strumenti di SoWay. Nella chat la chiami scrivendo @nome e cosa deve fare: il comando non parte, parte quello che scrive lei.") {
        act.startActivity(Intent(act, AiActivity::class.java)) })

      // Ponte WhatsApp: porta qui i messaggi che WhatsApp notifica;
      // serve il permesso di leggere le notifiche.
      if (Ponte.haWhatsApp(c)) {
        pag.addView(Stile.etichetta(c, "WhatsApp").apply {
          setPadding(Stile.dp(c, 16), Stile.dp(c, 14), Stile.dp(c, 16), Stile.dp(c, 2)) })
        val riga = act.voce(act.simbolo(R.drawable.ic_chat), "Importa i messaggi da WhatsApp",
          "Quando ${p.nome} ti scrive su WhatsApp, il messaggio compare anche qui con scritto «Da WA». " +
          "Solo il testo, e solo quello che WhatsApp ti notifica.")
        val sw = android.widget.Switch(c).apply {
          // The switch shows on only if import is stored for this contact and notification access
          // is granted. A stored "on" without the permission shows as off.
          isChecked = Ponte.importa(c, p.id) && Ponte.puoLeggere(c)
          // Se l'import è acceso per tutti, qui non si cambia.
          isEnabled = !Ponte.importaTutti(c)
          // The choice is saved first. When turning on without permission, setting cv.isChecked
          // back to false fires this listener again with false, so the stored import is turned off
          // before the dialog opens.
          setOnCheckedChangeListener { cv, v ->
          Ponte.impostaImporta(act, p.id, v)
          // Senza permesso l'interruttore torna spento e si chiede il permesso.
          if (v && !Ponte.puoLeggere(act)) {
            cv.isChecked = false
            Dialogo(act).setTitle("Serve un permesso")
              .setMessage("Per vedere qui i messaggi di WhatsApp, FroWay deve poter leggere le notifiche. " +
                "Guarda solo quelle di WhatsApp, e solo delle persone per cui lo accendi; niente esce dal telefono. " +
                "Nella schermata che si apre accendi «FroWay», poi torna qui e riaccendi l'interruttore.")
              .setNegativeButton("Annulla", null)
              .setPositiveButton("Apri") { _, _ -> try { act.startActivity(Ponte.chiediPermesso()) } catch (_: Throwable) {} }
              .show()
          }
        } }
        riga.addView(sw); pag.addView(riga)
        // A WhatsApp-only contact gets an information row with no tap action. Otherwise the
        // subtitle names this contact's send choice, and when that choice is -1 it adds the
        // general setting, lowercased, in parentheses.
        if (p.soloWhatsApp) pag.addView(act.voce(act.simbolo(R.drawable.ic_invia),
          "Scrive solo su WhatsApp",
          "${p.nome} non usa FroWay: quello che scrivi qui parte su WhatsApp, in chiaro, e solo testo. Chiamate, foto e messaggi cifrati ci saranno quando avrà FroWay."))
        else {
          // Manda anche su WhatsApp: scelta per questa persona; -1 segue le impostazioni generali.
          pag.addView(act.voce(act.simbolo(R.drawable.ic_invia),
            "Manda anche su WhatsApp",
            "${Ponte.nomeManda(Ponte.mandaQui(c, p.id))}" +
              (if (Ponte.mandaQui(c, p.id) == -1) " (${Ponte.nomeManda(Ponte.mandaTutti(c)).lowercase()})" else "") +
              " · quello che scrivi qui parte anche su WhatsApp. Se c'è una sua notifica nella tendina parte da solo; " +
              "altrimenti si apre WhatsApp col testo pronto e tocchi tu «invia».") {
            // The dialog position maps to the stored value: position 0 stores -1, and positions 1
            // to 3 store 0 to 2. The current value is preselected through indexOf; a stored value
            // not in the list gives -1, so no item is checked.
            val scelte = listOf(-1, 0, 1, 2)
            Dialogo(act).setTitle("Manda anche su WhatsApp")
              .setSingleChoiceItems(arrayOf("Come nelle impostazioni generali",
                "No", "Sì, in chiaro", "Sì, cifrato (lo legge solo con FroWay)"), scelte.indexOf(Ponte.mandaQui(c, p.id))) { di, i ->
                di.dismiss(); Ponte.impostaManda(act, p.id, scelte[i]); act.recreate() }
              .setNegativeButton("Annulla", null).show() })
        }
        // Con più WhatsApp installati si sceglie da quale scrivere;
        // l'ultima voce lascia la scelta alla prossima volta.
        val installati = Ponte.installati(c)
        if (installati.size > 1) {
          val qualeOra = Ponte.via(c, p.id)
          pag.addView(act.voce(act.simbolo(R.drawable.ic_chat), "Da quale WhatsApp",
            (if (qualeOra.isEmpty()) "Non ancora scelto: te lo chiede la prima volta che scrivi" else Ponte.nomeDi(qualeOra)) +
            " · tocca per cambiarlo") {
            // The extra last item stands for "ask next time". Preselection falls back to it when
            // qualeOra is not an installed app, including when it is empty.
            val nomi = installati.map { Ponte.nomeDi(it) } + t("Chiedimelo la prossima volta")
            Dialogo(act).setTitle("Da quale WhatsApp scrivi a ${p.nome}?")
              .setSingleChoiceItems(nomi.toTypedArray(),
                installati.indexOf(qualeOra).let { if (it < 0) nomi.lastIndex else it }) { di, i ->
                di.dismiss()
                // Any position past the installed apps stores an empty string. For example, with
                // two apps, position 2 clears the choice.
                Ponte.impostaVia(act, p.id, if (i < installati.size) installati[i] else "")
                act.recreate()
              }.setNegativeButton("Annulla", null).show()
          })
        }
        // This divider closes the WhatsApp section, which appears only when Ponte.haWhatsApp is
        // true.
        pag.addView(Aspetto.filo(c, 0))
      }
      val bloccato = StatoChat.bloccata(c, p.id)
      pag.addView(act.voce(
        act.simbolo(R.drawable.ic_chiudi),
        if (bloccato) "Sblocca" else "Blocca",
        if (bloccato) "È bloccato: non ti scrive e non ti chiama."
        else "Non ti scriverà e non ti chiamerà più. Non viene avvisato.") {
        // Saves the opposite of the current block state and calls Avvisi.togli for this chat.
        // recreate() then rebuilds the row so its label and text match the new state.
        StatoChat.blocca(act, p.id, !bloccato); Avvisi.togli(act, p.id); act.recreate() })
      pag.addView(Aspetto.filo(c, 0))
    }

    // The encryption note is shown for every id, including "g:" ones.
    pag.addView(act.voce(act.simbolo(R.drawable.ic_lucchetto),
      "Crittografia", "I messaggi e le chiamate sono cifrati da capo a fondo col protocollo Signal: " +
      "ogni messaggio ha la sua chiave, e li apre solo il suo telefono. " +
      "Per essere certi che in mezzo non ci sia nessuno, confrontate il numero di sicurezza: deve essere uguale sui due telefoni."))

    // Una voce per ogni suo telefono.
    p.dispositivi.forEachIndexed { i, d ->
      val num = run { val n = Sigilli.numeroDiSicurezza(c, d.deviceId)
        // The v1 safety number is preferred, and the v2 number is used when it is blank. If both
        // are blank, the row shows a placeholder and tapping it does nothing.
        if (n.isNotBlank()) n else Sigilli.numeroV2(c, d.deviceId) }
      pag.addView(act.voce(act.simbolo(R.drawable.ic_lucchetto),
        if (p.dispositivi.size > 1) "Numero di sicurezza del telefono ${i + 1}" else "Numero di sicurezza",
        num.ifBlank { "Compare dopo il primo messaggio scambiato con l'app aggiornata." }) {
        if (num.isNotBlank()) {
          (act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("numero di sicurezza", num))
          toast(act, "Numero di sicurezza copiato.", 0).show()
        } })

      // The fingerprint is shown as-is, or "non disponibile" when it is blank.
      pag.addView(act.voce(act.simbolo(R.drawable.ic_chiave),
        if (p.dispositivi.size > 1) "Impronta del telefono ${i + 1}" else "La sua impronta",
        d.impronta.ifBlank { "non disponibile" }))

      // Stato delle sue chiavi v2, letto in un thread e mostrato quando è pronto.
      val v2 = act.voce(act.simbolo(R.drawable.ic_lucchetto),
        "Cifratura nuova (v2)", "Controllo…")
      pag.addView(v2)
      // The v2 state is read off the main thread using the application context. The result is
      // posted back with runOnUiThread, and the row is updated only if it is a ViewGroup.
      Thread {
        val v2x = Sigilli.v2Di(act.applicationContext, d.deviceId)
        // The when covers all four states, so every branch produces a title and subtitle pair.
        val testo: Pair<String, String> = when (v2x.stato) {
          ChiaviV2.Stato.PRONTO -> {
            // This num is local to the thread and separate from the outer safety number. The v2
            // number is added on a new line only when it is not empty.
            val num = Sigilli.numeroV2(act.applicationContext, d.deviceId)
            "Cifratura nuova (v2): pronta" to
              ("Le sue chiavi nuove sono firmate dalla sua identità di oggi." +
               (if (num.isEmpty()) "" else "\nNumero di sicurezza v2: $num"))
          }
          ChiaviV2.Stato.NON_ANCORA ->
            "Cifratura nuova (v2): non ancora" to
              "Quando aggiorna l'app, le sue chiavi nuove compaiono qui."
          ChiaviV2.Stato.NON_VALIDO ->
            "⚠️ Cifratura nuova (v2): chiavi NON valide" to
              "${v2x.perche}. Non verranno usate."
          ChiaviV2.Stato.NON_SO -> "Cifratura nuova (v2)" to v2x.perche
        }
        act.runOnUiThread { (v2 as? ViewGroup)?.let { aggiornaVoce(it, testo.first, testo.second) } }
      }.start()

      // The verification row exists only when there is a number to compare.
      if (num.isNotBlank()) {
        // Verifica del numero di sicurezza per questo telefono.
        val stato = Sigilli.verifica(c, d.deviceId)
        pag.addView(act.voce(act.simbolo(R.drawable.ic_lucchetto),
          when (stato) {
            Sigillo.Verifica.VERIFICATA -> "✓ Numero di sicurezza verificato"
            Sigillo.Verifica.CAMBIATA -> "⚠️ Cambiato dopo la verifica: confrontalo di nuovo"
            Sigillo.Verifica.NESSUNA -> "Segna come verificato" },
          when (stato) {
            Sigillo.Verifica.VERIFICATA -> "Se la sua chiave cambia, i tuoi messaggi si fermano finché non riconfronti. Tocca per togliere la verifica."
            Sigillo.Verifica.CAMBIATA -> "I tuoi messaggi sono in attesa. Confronta il numero qui sopra con quello sul suo telefono: se è uguale, tocca per confermare."
            Sigillo.Verifica.NESSUNA -> "Dopo aver confrontato il numero qui sopra con quello sul suo telefono (deve essere identico)." }) {
          // A verified number asks whether to remove the verification. NESSUNA and CAMBIATA both
          // open the same confirmation dialog, which shows the number itself.
          if (stato == Sigillo.Verifica.VERIFICATA)
            Dialogo(act).setTitle("Togliere la verifica?")
              .setMessage("Se poi la sua chiave cambia, FroWay lo dirà ma non fermerà i messaggi.")
              .setNegativeButton("Annulla", null)
              .setPositiveButton("Togli") { _, _ ->
                Sigilli.togliVerifica(act, d.deviceId); act.recreate()
              }.show()
          else
            Dialogo(act).setTitle("Il numero è identico sui due telefoni?")
              .setMessage("Confrontalo cifra per cifra con quello che vede ${p.nome}, di persona o con una chiamata in cui lo riconosci dalla voce. " +
                          "Un messaggio di testo non basta: se qualcuno si è messo in mezzo, potrebbe essere suo.\n\n$num")
              .setNegativeButton("Non ancora", null)
              .setPositiveButton("Sì, è identico") { _, _ ->
                if (Sigilli.segnaVerificata(act, d.deviceId)) {
                  // The toast and the background retry of waiting messages through Posta.riprova
                  // happen only when segnaVerificata returns true. The recreate below runs either
                  // way, and any error from the retry is swallowed.
                  toast(act, "Verificato.", 0).show()
                  // Riprova i messaggi in attesa.
                  Thread { try { Posta.riprova(act.applicationContext, p) } catch (_: Throwable) {} }.start()
                }
                act.recreate()
              }.show()
        })
      }
    }
    pag.addView(Aspetto.filo(c, 0))
    val messaggi = eu.taldevo.chat.PersonaChat.messaggi(c, p.id)
    // Counts undeleted messages of the four media types. For example, 3 images, 1 deleted video
    // and 10 texts give 3.
    val medi = messaggi.count { it.tipo in setOf("immagine","file","audio","video") && !it.eliminato }
    pag.addView(act.voce(act.simbolo(R.drawable.ic_immagine), "Media e file",
      if (medi == 0) "Nessuno" else "$medi in questa chat"))

    pag.addView(act.voce(act.simbolo(R.drawable.ic_chiudi), "Svuota la chat",
      "Cancella i messaggi da questo telefono. Sul suo restano.") {
      // Clearing happens only after confirmation and affects only the data on this phone.
      Dialogo(act).setMessage("Svuotare la chat con ${p.nome}?")
        .setNegativeButton("Annulla", null)
        .setPositiveButton("Svuota") { _, _ ->
          eu.taldevo.chat.PersonaChat.cambia(act, p.id) { m ->
            if (m.percorso.isNotBlank()) try { java.io.File(m.percorso).delete() } catch (_: Throwable) {}
            // For each message it receives, the lambda deletes the attached file when percorso is
            // set, ignoring any errors, and then returns null.
            null
          }
          // The screen is closed with finish() instead of being rebuilt.
          toast(act, "Chat svuotata.", 0).show(); act.finish()
        }.show() })
  }
}
