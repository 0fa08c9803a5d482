/*
 * Builds the settings page for the entry node. onCreate wipes the node and closes the page if the
 * device has an account. onResume restarts the service when the node is on, hooks the status
 * callback and draws the page. disegna rebuilds the whole page from Nodo's stored state, so the
 * handlers that change that state call it again, either directly or from a dialog's confirm
 * button. The status TextView is shared between disegna, which replaces it on each draw, and the
 * ServizioNodo.ascolta callback, which onPause clears.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import eu.taldevo.accesso.Forziere
import java.text.DateFormat
import java.util.Date

/**
 * Pagina del nodo di ingresso: lo si accende e lo si spegne, si abbinano e si
 * tolgono i telefoni, si impostano i limiti.
 *
 * Se sul dispositivo c'è un account, il nodo si cancella e la pagina si chiude.
 */
class NodoActivity : Activity() {
  private lateinit var corpo: LinearLayout

  override fun onCreate(stato: Bundle?) {
    super.onCreate(stato)
    // Niente screenshot né anteprima nei recenti.
    window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
    // The return skips the notification permission request, so nothing more is set up on a device
    // that has an account.
    if (Forziere(this).autenticato()) {
      Nodo.distruggi(this)
      Lingua.toast(this, "Su questo dispositivo c'è un account: non può fare da nodo.", Toast.LENGTH_LONG).show()
      finish()
      return
    }
    // Il nodo acceso resta con una notifica fissa.
    if (Build.VERSION.SDK_INT >= 33 &&
      checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
      android.content.pm.PackageManager.PERMISSION_GRANTED
    ) {
      requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 7)
    }
  }

  override fun onResume() {
    super.onResume()
    // Se è acceso, il servizio si rimette in piedi: basta aprire questa pagina.
    if (Nodo.acceso(this)) ServizioNodo.avvia(this)
    // The callback reads statoVista at call time, so it writes into whichever view the latest
    // disegna created. Clearing it in onPause drops the service's reference to this activity.
    ServizioNodo.ascolta = { statoVista?.text = "${Lingua.t(ServizioNodo.stato())} · ${traffico()}" }
    disegna()
  }

  override fun onPause() {
    ServizioNodo.ascolta = null
    super.onPause()
  }

  /** Mostra lo stato del nodo e il traffico di oggi. */
  private var statoVista: TextView? = null

  /**
   * Integer division truncates. For example, 1,572,864 bytes shows as 1 MB, and anything under
   * 1,048,576 bytes shows as 0.
   */
  private fun traffico(): String =
    "${Nodo.traffico(this) / (1024 * 1024)} MB oggi su ${Nodo.tettoMb(this)}"

  /**
   * acceso is read once, so the status text, the toggle labels and the toggle's click branch all
   * reflect the state at draw time, not at click time.
   */
  private fun disegna() {
    corpo = pagina("Nodo di ingresso")
    corpo.setPadding(0, 0, 0, Stile.dp(this, 24))
    val acceso = Nodo.acceso(this)

    corpo.addView(
      disegnaTesto(
        this,
        "Questo dispositivo fa entrare in Tor i tuoi telefoni, per le stanze segrete. " +
          "Vede solo traffico già cifrato e apre solo connessioni verso internet, mai verso la tua rete di casa. " +
          "Non ha un account e non sa chi sei. Lavora solo quando è in carica e sul Wi-Fi.",
      ),
    )

    statoVista = TextView(this).apply {
      // When the node is off, only "Spento" is shown, with no traffic figure. When it is on, the
      // text matches the format the ascolta callback writes.
      text = if (acceso) "${Lingua.t(ServizioNodo.stato())} · ${traffico()}" else Lingua.t("Spento")
      textSize = 16f
      setTypeface(typeface, android.graphics.Typeface.BOLD)
      setTextColor(ContextCompat.getColor(this@NodoActivity, R.color.froway_testo))
      setPadding(Stile.dp(this@NodoActivity, 16), 0, Stile.dp(this@NodoActivity, 16), Stile.dp(this@NodoActivity, 12))
    }
    corpo.addView(statoVista)

    corpo.addView(
      voce(
        simbolo(R.drawable.ic_lucchetto),
        if (acceso) "Spegni il nodo" else "Accendi il nodo",
        if (acceso) "I telefoni abbinati entreranno dal nostro ingresso" else "Resta acceso con una notifica fissa",
      ) { if (acceso) Nodo.spegni(this) else Nodo.accendi(this); disegna() },
    )

    corpo.addView(
      voce(
        simbolo(R.drawable.ic_nuova_chat),
        "Abbina un telefono",
        "Mostra un QR da inquadrare con FroWay sul tuo telefono",
      ) {
        // abbina returns null once the stored pairings reach telefoniMax. With a limit of 3 and
        // three phones paired, the toast appears instead of a QR.
        val abbinamento = Nodo.abbina(this)
        if (abbinamento == null) {
          Lingua.toast(this, "Hai già ${Nodo.telefoniMax(this)} telefoni abbinati: togline uno o alza il limite.", Toast.LENGTH_LONG).show()
        } else {
          mostraQr(abbinamento)
          // Pairing also switches the node on when it is off, after the QR dialog has been opened.
          if (!Nodo.acceso(this)) Nodo.accendi(this)
        }
      },
    )

    corpo.addView(
      voce(
        simbolo(R.drawable.ic_stella),
        "Limiti",
        "${Nodo.tettoMb(this)} MB al giorno · ${Nodo.telefoniMax(this)} telefoni al massimo",
      ) { limiti() },
    )
    corpo.addView(Aspetto.filo(this, 0))

    // Each row's removal goes by casella, not by the displayed nome, and only after the
    // confirmation dialog.
    val elenco = Nodo.abbinamenti(this)
    if (elenco.isEmpty()) corpo.addView(disegnaTesto(this, "Nessun telefono abbinato."))
    elenco.forEach { abbinamento ->
      corpo.addView(
        voce(
          simbolo(R.drawable.ic_chat),
          abbinamento.nome,
          "Abbinato il ${DateFormat.getDateInstance().format(Date(abbinamento.creato))} · tocca per toglierlo",
        ) {
          Dialogo(this)
            .setTitle("Togli ${abbinamento.nome}?")
            .setMessage("Quel telefono non potrà più entrare da qui finché non inquadra un QR nuovo.")
            .setNegativeButton("Annulla", null)
            .setPositiveButton("Togli") { _, _ -> Nodo.togli(this, abbinamento.casella); disegna() }
            .show()
        },
      )
    }

    // Translation runs last so that it reaches every view added above, including the list rows.
    Lingua.traduciAlbero(corpo)
  }

  private fun disegnaTesto(ctx: NodoActivity, t: String) =
    Stile.nota(ctx, t).apply {
      setPadding(
        Stile.dp(ctx, 16), Stile.dp(ctx, 4), Stile.dp(ctx, 16), Stile.dp(ctx, 12),
      )
    }

  /**
   * The QR encodes a.codice at 260 dp per side. The neutral button copies the same codice as plain
   * text, and "Fatto" redraws so the new phone appears in the list.
   */
  private fun mostraQr(a: NodoRete.Abbinamento) {
    val lato = Stile.dp(this, 260)
    val corpo = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = android.view.Gravity.CENTER_HORIZONTAL
      setPadding(Stile.dp(this@NodoActivity, 20), Stile.dp(this@NodoActivity, 12), Stile.dp(this@NodoActivity, 20), 0)
    }
    corpo.addView(
      ImageView(this).apply { setImageBitmap(Campanelli.qr(a.codice, lato)) },
      LinearLayout.LayoutParams(lato, lato),
    )
    corpo.addView(
      Stile.nota(
        this,
        "Sul tuo telefono: FroWay › Stanze segrete › Ingresso in Tor › Inquadra il QR del nodo. " +
          "Il QR vale come una chiave: mostralo solo al tuo telefono.",
      ),
    )
    Dialogo(this)
      .setTitle(a.nome)
      .setView(ScrollView(this).apply { addView(corpo) })
      .setNeutralButton("Copia il codice") { _, _ ->
        getSystemService(ClipboardManager::class.java)
          ?.setPrimaryClip(ClipData.newPlainText("nodo", a.codice))
      }
      .setPositiveButton("Fatto") { _, _ -> disegna() }
      .show()
  }

  /**
   * Both fields start with the current values. Empty or non-numeric input falls back to TETTO_MB
   * or TELEFONI, and Nodo.imposta then clamps: 50 MB is stored as 100 and 12 phones as 8. Lowering
   * the phone limit removes no existing pairings; abbina only refuses new ones.
   */
  private fun limiti() {
    val corpo = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(Stile.dp(this@NodoActivity, 20), Stile.dp(this@NodoActivity, 8), Stile.dp(this@NodoActivity, 20), 0)
    }
    val tetto = EditText(this).apply {
      inputType = InputType.TYPE_CLASS_NUMBER
      setText("${Nodo.tettoMb(this@NodoActivity)}")
      hint = "MB al giorno"
    }
    val telefoni = EditText(this).apply {
      inputType = InputType.TYPE_CLASS_NUMBER
      setText("${Nodo.telefoniMax(this@NodoActivity)}")
      hint = "Telefoni"
    }
    corpo.addView(Stile.etichetta(this, "MB al giorno"))
    corpo.addView(tetto)
    corpo.addView(Stile.etichetta(this, "Telefoni al massimo"))
    corpo.addView(telefoni)
    Dialogo(this)
      .setTitle("Limiti del nodo")
      .setView(corpo)
      .setNegativeButton("Annulla", null)
      .setPositiveButton("Salva") { _, _ ->
        Nodo.imposta(
          this,
          tetto.text.toString().toIntOrNull() ?: Nodo.TETTO_MB,
          telefoni.text.toString().toIntOrNull() ?: Nodo.TELEFONI,
        )
        disegna()
      }
      .show()
  }
}
