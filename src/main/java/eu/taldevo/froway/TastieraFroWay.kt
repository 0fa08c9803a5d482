/*
 * An Android input method that types into the focused field like an ordinary keyboard, but in
 * secret or translation mode keeps what is typed in an in-keyboard draft shown in a panel above
 * the keys. Key events arrive through the VistaTasti.Ascolto callbacks and build the composing
 * word in parola. That word then passes through componi, conferma, aggiungi and togli, which write
 * either to the draft or to the current input connection, depending on inBozza. After almost every
 * change, vesti redraws the suggestion row, the tool buttons and the panel from this shared state.
 * mostraModo swaps the body between keys, emoji, people and clipboard. Encryption runs on a worker
 * thread and commits its result back on the main thread. Translation is debounced through the same
 * main-looper Handler. The views must exist (onCreateInputView) before onStartInputView or vesti
 * do any work.
 */
package eu.taldevo.froway

import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat

import eu.taldevo.chat.ChiaviDispositivo

import java.io.File
import java.io.FileOutputStream

import kotlin.math.abs

/**
 * FroWay come tastiera: si scrive come con una normale; in modalità «Segreta» il testo
 * resta nella tastiera e «Cifra» lo manda cifrato per una persona, «Mostra» apre un
 * messaggio cifrato copiato negli appunti.
 */
class TastieraFroWay : InputMethodService(), VistaTasti.Ascolto {

  /**
   * Lateinit views and colours below are all assigned in onCreateInputView; any method touching
   * them before the input view exists would throw.
   */
  private lateinit var tinte: Tinte
  private lateinit var tasti: VistaTasti
  /**
   * Null until onCreateInputView runs; onStartInputView, vesti and nascondi use it as the guard
   * for "views not built yet".
   */
  private var radice: LinearLayout? = null

  private lateinit var tastoSegreta: TextView
  private lateinit var tastoPersona: TextView
  private lateinit var strumenti: LinearLayout
  private lateinit var proposte: LinearLayout
  private lateinit var corpo: FrameLayout
  private lateinit var tastoCifra: TextView

  /**
   * Looked up again on every access rather than cached.
   */
  private val gestore: InputMethodManager
    get() = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

  /**
   * Converts dp to pixels, truncating toward zero: at density 2.75, 12.dp() is 33 px.
   */
  private fun Int.dp(): Int = (this * resources.displayMetrics.density).toInt()

  /**
   * Holds three keys used in this class: "a" (chosen person id), "emoji" (recent emoji) and
   * "lingua_meta" (target language).
   */
  private fun p(): SharedPreferences =
    getSharedPreferences("froway_tastiera", MODE_PRIVATE)

  /** La parola in composizione. */
  private val parola = StringBuilder()

  /** Modalità traduzione: la bozza e la sua traduzione. */
  private var traduci = false
  /**
   * Latest translation of the draft; cleared whenever the draft is reset by cambiaTraduci or
   * inserisciTradotto.
   */
  private var tradotto = ""
  /**
   * Only aggiungi enforces the 2000-character cap; componi and conferma append without checking
   * it.
   */
  private val bozza = StringBuilder()

  /** Le altre candidate dell'ultima scia, per le proposte. */
  private var altreDaScia: List<String> = emptyList()
  /** Se il campo accetta correzioni e suggerimenti. */
  private var suggerisce = true
  /** Dove inizia la parola che stiamo componendo, nella bozza di tradotto/segreta. */
  private var inizioParola = 0

  /**
   * cambiaSegreta and cambiaTraduci each switch the other mode off, so segreta and traduci are
   * never both true after a toggle.
   */
  private var segreta = false
  /** Il campo è una password. */
  private var riservato = false
  /**
   * Set true only by scegli after it appends its own trailing space, so testo can remove that
   * space if punctuation follows.
   */
  private var spazioAutomatico = false
  /**
   * Uptime of the last shift tap, compared against the next one to detect a double tap for caps
   * lock.
   */
  private var ultimoMaiusc = 0L
  /**
   * Uptime of the last plain space; reset to 0 after a ". " conversion so a third quick space does
   * not convert again.
   */
  private var ultimoSpazio = 0L

  /** Cosa mostra il corpo: tasti, emoji, persone o appunti. */
  private var modo = TASTI
  /**
   * The box above the tool row; vesti decides whether it shows a notice, the translation or the
   * secret draft.
   */
  private lateinit var pannello: LinearLayout
  /**
   * Kept across mode changes and only hidden, unlike the people and clipboard views; cleared in
   * onCreateInputView because its colours come from tinte.
   */
  private var vistaEmoji: View? = null
  private lateinit var testoPannello: TextView

  /**
   * Main-looper handler shared by the notice timer, the translation debounce and the delivery of
   * encryption results.
   */
  private val orologio = Handler(Looper.getMainLooper())
  /**
   * Timer action that clears the current notice or opened message.
   */
  private val spegni = Runnable { nascondi() }
  /**
   * Text of a notice or an opened message; while non-empty, vesti shows it in place of the draft
   * or translation.
   */
  private var mostrato = ""

  /** Il pacchetto dell'app in uso, se è fra quelli del ponte; altrimenti vuoto. */
  private var inWhatsApp = ""

  /**
   * The dictionary is loaded once per service. The clipboard listener registered here is paired
   * with its removal in onDestroy. runCatching keeps a clipboard failure from stopping the service
   * start.
   */
  override fun onCreate() {
    super.onCreate()
    Dizionario.carica(this)
    runCatching {
      (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .addPrimaryClipChangedListener(guardaAppunti)
    }
  }

  override fun onDestroy() {
    runCatching {
      (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .removePrimaryClipChangedListener(guardaAppunti)
    }
    super.onDestroy()
  }

  /**
   * Records every primary-clip change through Appunti.registra. If the clipboard panel is open, it
   * is rebuilt so the new entry appears at once.
   */
  private val guardaAppunti = ClipboardManager.OnPrimaryClipChangedListener {
    runCatching {
      @Suppress("DEPRECATION")
      Appunti.registra(
        this,
        (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip,
      )
    }
    if (modo == APPUNTI) mostraModo(APPUNTI)
  }

  /**
   * Rebuilds the whole view tree each time the system asks for it. The colours are re-read, so
   * cached child views built with old colours are dropped first.
   */
  override fun onCreateInputView(): View {
    val ctx = this
    tinte = Tinte.del(ctx)
    // Le viste dipendono dalle tinte: si rifanno.
    vistaEmoji = null
    vistaPersone = null

    radice = LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(tinte.fondo)
      clipChildren = false
      clipToPadding = false
    }
    // Local non-null alias of the field, used while building.
    val radice = radice!!

    // Il pannello sopra la riga: avvisi, bozza segreta o traduzione.
    pannello = LinearLayout(ctx).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      background = GradientDrawable().apply {
        cornerRadius = 12.dp().toFloat()
        setColor(tinte.tasto)
        setStroke(1.dp(), ORO)
      }
      setPadding(12.dp(), 8.dp(), 6.dp(), 8.dp())
      visibility = View.GONE
    }
    testoPannello = TextView(ctx).apply {
      textSize = 16f
      maxLines = 4
      setTextColor(tinte.testo)
    }
    pannello.addView(testoPannello, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    // The cast works because pastiglia always installs a GradientDrawable; each button owns its
    // own drawable, so recolouring this one leaves the others alone.
    tastoCifra = pastiglia("Cifra") { cifra() }.apply {
      setTextColor(0xFF202124.toInt())
      (background as GradientDrawable).setColor(ORO)
    }
    pannello.addView(tastoCifra)
    // Hidden here; vesti makes it and tastoInserisci visible only in translation mode.
    tastoLingua = pastiglia("→ EN") { cambiaLingua() }.apply { visibility = View.GONE }
    tastoInserisci = pastiglia("Inserisci") { inserisciTradotto() }.apply {
      setTextColor(0xFF202124.toInt())
      (background as GradientDrawable).setColor(ORO)
      visibility = View.GONE
    }
    pannello.addView(tastoLingua, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { rightMargin = 6.dp() })
    pannello.addView(tastoInserisci)
    radice.addView(pannello, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { setMargins(6.dp(), 6.dp(), 6.dp(), 0) })

    // La riga sopra i tasti: gli strumenti, o al loro posto le proposte.
    val riga = FrameLayout(ctx)
    strumenti = LinearLayout(ctx).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(6.dp(), 0, 6.dp(), 0)
    }
    tastoSegreta = pastiglia("🔒 Segreta") { cambiaSegreta(!segreta) }
    // Toggles between the people picker and the keys; its label is filled in by vesti from the
    // stored recipient.
    tastoPersona = pastiglia("") { mostraModo(if (modo == PERSONE) TASTI else PERSONE) }.apply {
      maxLines = 1
      ellipsize = TextUtils.TruncateAt.END
    }
    strumenti.addView(tastoSegreta)
    // Width 0 with weight 1 (height -2 is WRAP_CONTENT), so the person button takes whatever space
    // the fixed buttons leave.
    strumenti.addView(tastoPersona, LinearLayout.LayoutParams(
      0, -2, 1f
    ).apply { leftMargin = 6.dp(); rightMargin = 6.dp() })
    strumenti.addView(pastiglia("Mostra") { mostra() })
    // La traduzione: scrivi tu, sotto compare tradotto, e "Inserisci" lo mette nel testo.
    strumenti.addView(pastiglia("🌐") { cambiaTraduci(!traduci) }, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { leftMargin = 6.dp() })
    strumenti.addView(pastiglia("📋") { mostraModo(if (modo == APPUNTI) TASTI else APPUNTI) }, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { leftMargin = 6.dp() })
    // Lo sticker della spia, una GIF.
    strumenti.addView(pastiglia("🕵") { sticker() }, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { leftMargin = 6.dp() })
    // La dettatura, se c'è una tastiera vocale abilitata.
    val vocale = tastieraVocale()
    // Checked once per view build: the microphone appears only if a voice input method is enabled
    // at that moment.
    if (vocale != null) {
      strumenti.addView(pastiglia("🎤") { detta() }, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
      ).apply { leftMargin = 6.dp() })
    }
    // strumenti and proposte fill the same FrameLayout; vesti shows the suggestions and hides the
    // tools while a word is being composed.
    riga.addView(strumenti, FrameLayout.LayoutParams(-1, -1))

    proposte = LinearLayout(ctx).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      visibility = View.GONE
    }
    riga.addView(proposte, FrameLayout.LayoutParams(-1, -1))
    radice.addView(riga, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, 44.dp()
    ))

    corpo = FrameLayout(ctx).apply { clipChildren = false }
    // The key view reports every press back to this service through the Ascolto callbacks.
    tasti = VistaTasti(ctx).apply {
      ascolto = this@TastieraFroWay
      tinte = this@TastieraFroWay.tinte
    }
    corpo.addView(tasti, FrameLayout.LayoutParams(-1, -2))
    radice.addView(corpo, LinearLayout.LayoutParams(-1, -2))

    // Starts on the letter keys; vesti then sets the panel and buttons for the current mode.
    modo = TASTI
    vesti()
    return radice
  }

  /**
   * Builds a rounded, clickable text button. Each call creates a fresh GradientDrawable, which
   * callers later recolour through a cast.
   */
  private fun pastiglia(testo: String, vai: () -> Unit) = TextView(this).apply {
    text = testo
    textSize = 14f
    gravity = Gravity.CENTER
    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    setTextColor(tinte.testo)
    background = GradientDrawable().apply {
      cornerRadius = 16.dp().toFloat()
      setColor(tinte.tasto)
    }
    setPadding(12.dp(), 7.dp(), 12.dp(), 7.dp())
    setOnClickListener { vai() }
  }

  /**
   * Called for each field that gains focus; derives layout and suggestion behaviour from the
   * field's EditorInfo.
   */
  override fun onStartInputView(info: EditorInfo?, riparte: Boolean) {
    super.onStartInputView(info, riparte)
    // Il pacchetto si tiene solo se è fra quelli del ponte.
    inWhatsApp = info?.packageName?.takeIf { it in Ponte.PACCHETTI } ?: ""
    if (inWhatsApp.isNotEmpty()) runCatching { Ponte.visto(this, inWhatsApp) }
    // Without views there is nothing to configure; the package check above still runs.
    val radice = radice ?: return
    parola.setLength(0)
    spazioAutomatico = false

    // inputType mixes a class and a variation. For example 0x81 splits into TYPE_CLASS_TEXT and
    // TYPE_TEXT_VARIATION_PASSWORD, which makes riservato true.
    val classe = (info?.inputType ?: 0) and InputType.TYPE_MASK_CLASS
    val variante = (info?.inputType ?: 0) and InputType.TYPE_MASK_VARIATION
    riservato = classe == InputType.TYPE_CLASS_TEXT && variante in setOf(
      InputType.TYPE_TEXT_VARIATION_PASSWORD,
      InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
      InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
    )
    val mail = variante == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
      variante == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
    val web = variante == InputType.TYPE_TEXT_VARIATION_URI
    // Niente correzioni né suggerimenti in password, indirizzi e campi che non li vogliono.
    suggerisce = classe == InputType.TYPE_CLASS_TEXT && !riservato && !mail && !web &&
      ((info?.inputType ?: 0) and InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) == 0
    // Numeric, phone and date fields open on key page 3; everything else opens on the letters
    // (page 0).
    tasti.pagina = if (classe == InputType.TYPE_CLASS_NUMBER || classe == InputType.TYPE_CLASS_PHONE ||
      classe == InputType.TYPE_CLASS_DATETIME
    ) 3 else 0
    tasti.telefono = classe == InputType.TYPE_CLASS_PHONE
    tasti.scie = suggerisce
    // The comma key becomes "@" in email fields and "/" in URL fields.
    tasti.virgola = if (mail) "@" else if (web) "/" else ","
    // Order matters: the no-enter-action flag is tested first, so it wins over any action the
    // field also declares.
    tasti.segnoInvio = when {
      ((info?.imeOptions ?: 0) and EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0 -> "⏎"
      ((info?.imeOptions ?: 0) and EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_SEARCH -> "🔍"
      ((info?.imeOptions ?: 0) and EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_GO -> "→"
      ((info?.imeOptions ?: 0) and EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_SEND -> "➤"
      ((info?.imeOptions ?: 0) and EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE -> "✓"
      ((info?.imeOptions ?: 0) and EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_NEXT -> "→"
      else -> "⏎"
    }
    // Cleared first so maiuscoleDaSole can choose the automatic state fresh for the new field.
    tasti.maiuscole = 0
    mostraModo(TASTI)
    maiuscoleDaSole()
    vesti()
  }

  /**
   * The composing word is dropped rather than committed, and any notice is hidden.
   */
  override fun onFinishInputView(finendo: Boolean) {
    super.onFinishInputView(finendo)
    parola.setLength(0)
    nascondi()
  }

  /**
   * Detects the user moving the cursor away from the word being composed in the field.
   */
  override fun onUpdateSelection(
    primaInizio: Int, primaFine: Int, inizio: Int, fine: Int, compInizio: Int, compFine: Int,
  ) {
    super.onUpdateSelection(primaInizio, primaFine, inizio, fine, compInizio, compFine)
    // In secret or translation mode the word lives in the draft, so field selection changes do not
    // affect it.
    if (inBozza || parola.isEmpty()) return
    // The word is abandoned when there is no composing region, a non-empty selection, or the
    // cursor is not at its end. For example, composing "cas" at 10..13 with the cursor at 13 keeps
    // it; tapping at 5 gives inizio=fine=5≠13, so it is reset.
    if (compInizio < 0 || inizio != fine || fine != compFine) {
      // Il cursore si è spostato altrove: la parola composta resta com'è.
      parola.setLength(0)
      currentInputConnection?.finishComposingText()
      vesti()
    }
  }

  // --- scrivere -------------------------------------------------------------

  /** Si compone una parola: nella bozza in modalità segreta o traduzione, se no nel campo. */
  private fun componi(t: String) {
    // Replaces everything from inizioParola onward. Draft "ciao ca" with inizioParola 5 and t
    // "cas" becomes "ciao cas".
    if (inBozza) {
      bozza.setLength(inizioParola); bozza.append(t)
    } else currentInputConnection?.setComposingText(t, 1)
  }

  /** Si chiude una parola: resta, da qui in poi e' del testo qualunque. */
  private fun conferma(t: String) {
    // Like componi, but moves inizioParola to the end so the next word starts after this one.
    if (inBozza) {
      bozza.setLength(inizioParola); bozza.append(t); inizioParola = bozza.length
    } else currentInputConnection?.commitText(t, 1)
  }

  /** Si aggiunge qualcosa che non e' una parola in costruzione: virgola, spazio. */
  private fun aggiungi(t: String) {
    // Past 2000 characters the text is silently not appended, but inizioParola still moves to the
    // end.
    if (inBozza) {
      if (bozza.length < 2000) bozza.append(t)
      inizioParola = bozza.length
    } else currentInputConnection?.commitText(t, 1)
  }

  /**
   * In the draft it removes one character, or two when the last is a low surrogate so an emoji is
   * not split. In the field it sends DEL when nothing is selected; otherwise it replaces the
   * selection with empty text.
   */
  private fun togli() {
    if (inBozza) {
      if (bozza.isNotEmpty()) bozza.setLength(bozza.length - if (bozza.length >= 2 &&
        Character.isLowSurrogate(bozza.last())
      ) 2 else 1)
      inizioParola = bozza.length
    } else {
      val s = currentInputConnection?.getSelectedText(0)
      if (s.isNullOrEmpty()) {
        sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL)
      } else currentInputConnection?.commitText("", 1)
    }
  }

  /**
   * Returns up to `quanti` characters before the cursor, from the draft or the field; empty when
   * there is no input connection.
   */
  private fun prima(quanti: Int): String = if (inBozza) {
    bozza.takeLast(quanti).toString()
  } else currentInputConnection?.getTextBeforeCursor(quanti, 0)?.toString().orEmpty()

  /**
   * A single letter extends the composing word only when suggestions apply or secret mode is on;
   * otherwise it is committed at once. Any other text closes the word with correction before being
   * added.
   */
  override fun testo(t: String) {
    nascondi(ridisegna = false)
    altreDaScia = emptyList()
    val primo = t.firstOrNull() ?: return
    when {
      t.length == 1 && primo.isLetter() -> {
        spazioAutomatico = false
        if (suggerisce || segreta) {
          parola.append(t)
          componi(parola.toString())
        } else aggiungi(t)
        // A one-shot shift (1) is released after one letter; caps lock (2) stays.
        if (tasti.maiuscole == 1) tasti.maiuscole = 0
      }
      else -> {
        // Captured before the reset, because only a space added by scegli should be removed before
        // punctuation.
        val doveva = spazioAutomatico
        spazioAutomatico = false
        chiudiParola(correggi = true)
        if (t == " ") {
          // Due spazi ravvicinati dopo una lettera o cifra diventano ". ".
          val ora = SystemClock.uptimeMillis()
          val prima = prima(2)
          // With "ciao " already typed, a second space within 900 ms sees prima(2) = "o ". It
          // removes that space and adds ". ", giving "ciao. ".
          if (suggerisce && ora - ultimoSpazio < 900 && prima.length == 2 &&
            prima[1] == ' ' && prima[0].isLetterOrDigit()
          ) {
            togli(); aggiungi(". "); ultimoSpazio = 0
          } else {
            aggiungi(" "); ultimoSpazio = ora
          }
        } else {
          // Prima della punteggiatura non si vuole quello spazio che abbiamo messo noi.
          if (doveva && t in ".,;:!?" && prima(1) == " ") togli()
          aggiungi(t)
        }
        maiuscoleDaSole()
      }
    }
    vesti()
  }

  /**
   * Handles the non-text keys; the codes are listed in the comment below.
   */
  override fun speciale(codice: Int) {
    nascondi(ridisegna = false)
    // -1 maiuscole, -2 cancella, -6 emoji, -7 spazio, -8 invio, da -20 a -22 le pagine.
    if (codice != -1) altreDaScia = emptyList()
    when (codice) {
      -2 -> {
        spazioAutomatico = false
        if (parola.isNotEmpty()) {
          parola.setLength(parola.length - 1)
          componi(parola.toString())
        } else togli()
        maiuscoleDaSole()
      }
      -1 -> {
        val ora = SystemClock.uptimeMillis()
        // Shift cycle: lock turns off; a second tap within 400 ms locks; one-shot turns off; off
        // becomes one-shot. Taps at t=1000 and t=1300 give 1, then 2.
        tasti.maiuscole = when {
          tasti.maiuscole == 2 -> 0
          ora - ultimoMaiusc < 400 -> 2
          tasti.maiuscole == 1 -> 0
          else -> 1
        }
        ultimoMaiusc = ora
      }
      -7 -> { testo(" "); return }
      -8 -> {
        // In secret mode Enter encrypts the draft instead of inserting a newline.
        if (segreta) { cifra(); return }
        chiudiParola(correggi = true)
        // In translation mode the new line goes into the draft.
        if (traduci) aggiungi("\n") else sendKeyChar('\n')
        maiuscoleDaSole()
      }
      -6 -> { chiudiParola(correggi = true); mostraModo(EMOJI); return }
      in -22..-20 -> {
        chiudiParola(correggi = true)
        // Maps -20, -21, -22 to pages 0, 1, 2.
        tasti.pagina = -20 - codice
        tasti.rifai()
      }
    }
    vesti()
  }

  /**
   * Ignored in secret or translation mode, where the draft has no cursor. Otherwise the word is closed
   * uncorrected and one arrow key is sent per step.
   */
  override fun cursore(passi: Int) {
    if (inBozza) return
    chiudiParola(correggi = false)
    val codice = if (passi < 0) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT
    repeat(abs(passi)) { sendDownUpKeyEvents(codice) }
    vesti()
  }

  /**
   * A long press on space opens the system's input-method picker.
   */
  override fun lungoSpazio() { gestore.showInputMethodPicker() }

  /**
   * Handles a swipe. The first candidate becomes the word and the rest are kept for the suggestion
   * row.
   */
  override fun scia(candidate: List<String>) {
    nascondi(ridisegna = false)
    chiudiParola(correggi = true)
    val prima = prima(1)
    // A separating space is added unless the previous character is whitespace or an opener such as
    // ' ( " «.
    if (prima.isNotEmpty() && !prima[0].isWhitespace() && prima[0] !in "'(\"«") aggiungi(" ")
    spazioAutomatico = false
    parola.append(candidate.first())
    altreDaScia = candidate.drop(1)
    if (suggerisce || segreta) {
      componi(parola.toString())
    } else { aggiungi(parola.toString()); parola.setLength(0) }
    if (tasti.maiuscole == 1) tasti.maiuscole = 0
    vesti()
  }

  // --- correggere e suggerire -----------------------------------------------

  private val inBozza: Boolean
    get() = segreta || traduci

  /** Si e' finito di scrivere una parola: corregge se si puo', impara, e chiude. */
  private fun chiudiParola(correggi: Boolean) {
    if (parola.isEmpty()) return
    val scritta = parola.toString()
    val preso = if (correggi && suggerisce) Dizionario.correggi(scritta) else null
    conferma(preso ?: scritta)
    if (!segreta && suggerisce) Dizionario.impara(this, preso ?: scritta)
    parola.setLength(0)
  }

  /** Maiuscola automatica a inizio testo e dopo un punto o un a capo. */
  private fun maiuscoleDaSole() {
    if (tasti.maiuscole == 2) return
    if (tasti.pagina != 0) return
    tasti.maiuscole = when {
      // A metà parola niente maiuscola.
      parola.isNotEmpty() -> 0
      inBozza -> {
        // The draft gets a capital when empty, or when its last non-space character is . ! ? or a
        // newline and the draft ends in whitespace. "Ciao. " gives 1; "Ciao." gives 0.
        if (bozza.isEmpty() || (bozza.trimEnd(' ').lastOrNull()?.let { it in ".!?\n" } == true &&
            bozza.last().isWhitespace())
        ) 1 else 0
      }
      // Nei campi riservati niente maiuscole automatiche.
      riservato -> 0
      else -> {
        // Outside the draft, the editor decides through getCursorCapsMode with the field's own
        // inputType; any non-zero mode means one-shot capitals.
        val casi = currentInputConnection?.getCursorCapsMode(
          currentInputEditorInfo?.inputType ?: 0,
        ) ?: 0
        if (casi != 0) 1 else 0
      }
    }
  }

  /**
   * Redraws every piece of state-dependent UI. Callers invoke it after any change to parola,
   * bozza, modo, mostrato or the modes.
   */
  private fun vesti() {
    val radice = radice ?: return
    // Suggestions exist only while a word is being composed and suggestions or secret mode apply.
    val lista = if (parola.isNotEmpty() && (suggerisce || segreta)) proposteOra() else emptyList()
    proposte.visibility = if (lista.isEmpty()) View.GONE else View.VISIBLE
    strumenti.visibility = if (lista.isEmpty()) View.VISIBLE else View.INVISIBLE
    if (lista.isNotEmpty()) {
      proposte.removeAllViews()
      lista.forEachIndexed { i, (etichetta, valore) ->
        if (i > 0) proposte.addView(View(this).apply {
          setBackgroundColor(tinte.speciale)
        }, LinearLayout.LayoutParams(1.dp(), 22.dp()))
        proposte.addView(TextView(this).apply {
          text = etichetta
          textSize = 17f
          gravity = Gravity.CENTER
          maxLines = 1
          ellipsize = TextUtils.TruncateAt.END
          setTextColor(tinte.testo)
          // The middle entry (index 1) is bold, or the only entry when there is just one.
          setTypeface(Typeface.DEFAULT, if (i == 1 || lista.size == 1) Typeface.BOLD else Typeface.NORMAL)
          // Inserts valore, which can differ from the label: an unknown word is shown in quotes
          // but inserted bare.
          setOnClickListener { scegli(valore) }
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
      }
    }
    val chi = persona()
    tastoSegreta.setTextColor(if (segreta) 0xFF202124.toInt() else tinte.testo)
    (tastoSegreta.background as GradientDrawable).setColor(if (segreta) ORO else tinte.tasto)
    tastoPersona.text = if (chi == null) "Per chi? ▾" else "Per ${chi.nome} ▾"
    tastoPersona.visibility = if (segreta || modo == PERSONE) View.VISIBLE else View.INVISIBLE
    // Il pannello: un avviso, la traduzione in corso o la bozza segreta.
    tastoLingua.visibility = View.GONE
    tastoInserisci.visibility = View.GONE
    // Requests a (debounced) translation whenever translation mode is drawn with no notice over
    // it.
    if (traduci && mostrato.isEmpty()) chiediTraduzione()
    if (mostrato.isNotEmpty()) {
      pannello.visibility = View.VISIBLE
      tastoCifra.visibility = View.GONE
      testoPannello.text = mostrato
      testoPannello.setTextColor(tinte.testo)
    } else if (traduci) {
      pannello.visibility = View.VISIBLE
      tastoCifra.visibility = View.GONE
      tastoLingua.visibility = View.VISIBLE
      tastoInserisci.visibility = View.VISIBLE
      // Looks up the display name of the stored target language; "EN" when the code is not in the
      // list.
      val nome = Traduttore.LINGUE.firstOrNull { it.first == linguaMeta() }?.second ?: "EN"
      tastoLingua.text = "→ $nome"
      testoPannello.text = if (bozza.isEmpty()) {
        "Scrivi qui nella tua lingua: sotto compare tradotto."
      } else bozza.toString() + "▍" +
        System.lineSeparator() + "= " + tradotto.ifEmpty { "…" }
      testoPannello.setTextColor(if (bozza.isEmpty()) tinte.tenue else tinte.testo)
    } else if (segreta) {
      pannello.visibility = View.VISIBLE
      tastoCifra.visibility = View.VISIBLE
      testoPannello.text = if (bozza.isEmpty()) {
        "Scrivi qui: resta nella tastiera finché non tocchi «Cifra»."
      } else bozza.toString() + "▍"
      testoPannello.setTextColor(if (bozza.isEmpty()) tinte.tenue else tinte.testo)
    } else pannello.visibility = View.GONE
    tasti.invalidate()
  }

  /** Le proposte, come coppie di etichetta e parola da inserire. */
  private fun proposteOra(): List<Pair<String, String>> {
    val scritta = parola.toString()
    if (altreDaScia.isNotEmpty()) {
      // After a swipe the order is first alternative, typed word, second alternative, so the
      // current word sits in the bold middle. Alternatives ["cane","cena"] with "casa" give cane,
      // casa, cena.
      val centro = (listOf(altreDaScia[0], scritta) + altreDaScia.drop(1))
        .take(3).map { it to it }
      return listOf(centro[0], centro[1]) + centro.drop(2)
    }
    val corretta = Dizionario.correggi(scritta)
    val aiutano = Dizionario.suggerisci(scritta, 3)
      .filter { it != corretta && it != scritta }
    val lista = ArrayList<Pair<String, String>>()
    // The typed word comes first, quoted unless the dictionary knows it and has no correction. It
    // is followed by at most two of the correction and other suggestions. "cas" with correction
    // "casa" gives “cas”, casa, then one more.
    lista.add((if (Dizionario.conosce(scritta) && corretta == null) scritta else "“$scritta”") to scritta)
    (listOfNotNull(corretta) + aiutano).take(2).forEach { lista.add(it to it) }
    return lista
  }

  /**
   * Ignored when no word is being composed. It commits the choice, adds a space and flags it as
   * automatic so punctuation can replace it.
   */
  private fun scegli(scelta: String) {
    if (parola.isEmpty()) return
    conferma(scelta)
    if (!segreta) Dizionario.impara(this, scelta)
    parola.setLength(0)
    aggiungi(" ")
    spazioAutomatico = true
    maiuscoleDaSole()
    vesti()
  }

  // --- gli strumenti ---------------------------------------------------------

  private var vistaPersone: View? = null
  private var vistaAppunti: View? = null

  /**
   * The people and clipboard views are removed and rebuilt on every call; the emoji view is built
   * once and only hidden. The keys become INVISIBLE, not GONE, so the body keeps the keyboard's
   * height.
   */
  private fun mostraModo(nuovo: Int) {
    modo = nuovo
    tasti.visibility = if (nuovo == TASTI) View.VISIBLE else View.INVISIBLE
    vistaEmoji?.visibility = View.GONE
    vistaPersone?.let { corpo.removeView(it) }
    vistaPersone = null
    vistaAppunti?.let { corpo.removeView(it) }
    vistaAppunti = null
    when (nuovo) {
      TASTI -> tasti.rifai()
      EMOJI -> (vistaEmoji ?: faiEmoji().also { vistaEmoji = it; corpo.addView(it) })
        .visibility = View.VISIBLE
      PERSONE -> faiPersone().also { vistaPersone = it; corpo.addView(it) }
      APPUNTI -> faiAppunti().also { vistaAppunti = it; corpo.addView(it) }
    }
    vesti()
  }

  /**
   * Four key rows plus 6 dp: (54×4+6) = 222 dp in portrait, (42×4+6) = 174 dp in landscape.
   */
  private fun altezzaTasti(): Int =
    ((if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 42 else 54) * 4 + 6).dp()

  /**
   * Builds the emoji screen. Recent emoji are stored as one space-separated string, most recent
   * first, at most 32.
   */
  private fun faiEmoji(): View {
    val ctx = this
    fun recenti() =
      p().getString("emoji", "").orEmpty().split(' ').filter { it.isNotBlank() }
    val schermo = LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(tinte.fondo)
      layoutParams = FrameLayout.LayoutParams(-1, altezzaTasti())
    }
    val griglia = GrigliaEmoji(ctx).apply { tinte = this@TastieraFroWay.tinte }
    val scorri = ScrollView(ctx).apply { addView(griglia) }
    // Tapping 😂 with recents "😀 😂" stores "😂 😀": the tapped emoji moves to the front without
    // duplicates.
    griglia.tocca = { emoji ->
      aggiungi(emoji)
      p().edit().putString(
        "emoji", (listOf(emoji) + recenti().filterNot { it == emoji })
          .take(32).joinToString(" "),
      ).apply()
      vesti()
    }
    val categorie = GrigliaEmoji.categorie()
    val barra = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
    // -1 sono le recenti, le altre le categorie.
    fun apri(indice: Int) {
      griglia.mostra(if (indice < 0) recenti() else categorie[indice].second)
      scorri.scrollTo(0, 0)
      for (i in 0 until barra.childCount) {
        barra.getChildAt(i).alpha = if (i == indice + 1) 1f else 0.45f
      }
    }
    listOf("🕘").plus(categorie.map { it.first }).forEachIndexed { i, icona ->
      barra.addView(TextView(ctx).apply {
        text = icona
        textSize = 19f
        gravity = Gravity.CENTER
        setTextColor(tinte.testo)
        setOnClickListener { apri(i - 1) }
      }, LinearLayout.LayoutParams(0, 40.dp(), 1f))
    }
    schermo.addView(barra)
    schermo.addView(scorri, LinearLayout.LayoutParams(-1, 0, 1f))
    val chiusura = LinearLayout(ctx).apply {
      orientation = LinearLayout.HORIZONTAL
      setPadding(4.dp(), 2.dp(), 4.dp(), 6.dp())
    }
    chiusura.addView(pastiglia("ABC") { mostraModo(TASTI) }, LinearLayout.LayoutParams(72.dp(), 40.dp()))
    chiusura.addView(pastiglia("spazio") { aggiungi(" ") }, LinearLayout.LayoutParams(
      0, 40.dp(), 1f
    ).apply { leftMargin = 6.dp(); rightMargin = 6.dp() })
    chiusura.addView(pastiglia("⌫") { togli(); vesti() }, LinearLayout.LayoutParams(72.dp(), 40.dp()))
    schermo.addView(chiusura)
    // Opens on recents when there are any, otherwise on the first category.
    apri(if (recenti().isEmpty()) 0 else -1)
    return schermo
  }

  /** La prima tastiera abilitata con «voice» nell'id, se c'è. */
  private fun tastieraVocale(): String? = runCatching {
    gestore.enabledInputMethodList
      .firstOrNull { it.id.contains("voice", ignoreCase = true) }?.id
  }.getOrNull()

  /**
   * Closes the current word, then hands input to the voice method. SDK P and later use
   * switchInputMethod; older versions use setInputMethod with the window token. Failures are only
   * logged.
   */
  private fun detta() {
    val vocale = tastieraVocale() ?: return
    chiudiParola(correggi = true)
    // Si passa alla tastiera vocale.
    runCatching {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        switchInputMethod(vocale)
      } else @Suppress("DEPRECATION") gestore.setInputMethod(window.window?.attributes?.token, vocale)
    }.onFailure { Log.w("FroWay", "dettatura non disponibile", it) }
  }

  /**
   * Reads the first clipboard item as text. If it is not a seal, or it cannot be opened, an
   * instruction notice is shown; otherwise "sender: text" stays visible for 30 seconds.
   */
  private fun mostra() {
    val copiato = runCatching {
      val primaryClip = (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
      primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)
        ?.coerceToText(this)?.toString()
    }.getOrNull().orEmpty()
    if (!SigilloTastiera.eUnSigillo(copiato)) {
      avviso("Tieni premuto il messaggio cifrato, tocca «Copia», poi torna qui e tocca «Mostra».")
      return
    }
    val aperto = SigilloTastiera.apri(this, copiato) ?: run {
      avviso("Non riesco ad aprirlo: non è stato scritto per questo telefono, o non conosco chi lo ha scritto.")
      return
    }
    mostrato = "${aperto.daChi}: ${aperto.testo}"
    // Il messaggio ricevuto finisce anche nella chat di FroWay.
    if (aperto.persona.isNotEmpty() && aperto.daChi != "Tu") runCatching {
      if (inWhatsApp.isNotEmpty()) Ponte.visto(this, inWhatsApp, aperto.persona)
      Posta.dallaTastiera(
        this, aperto.persona, aperto.testo,
        (if (inWhatsApp.isNotEmpty()) Ponte.prefisso(inWhatsApp) else "") + aperto.rif, false,
      )
    }
    vesti()
    orologio.removeCallbacks(spegni)
    orologio.postDelayed(spegni, 30_000L)
  }

  /**
   * A notice replaces any earlier one and clears itself after 6 seconds.
   */
  private fun avviso(testo: String) {
    mostrato = testo
    vesti()
    orologio.removeCallbacks(spegni)
    orologio.postDelayed(spegni, 6_000L)
  }

  /**
   * Callers about to call vesti themselves pass ridisegna = false to avoid a double redraw.
   */
  private fun nascondi(ridisegna: Boolean = true) {
    if (mostrato.isEmpty()) return
    mostrato = ""
    orologio.removeCallbacks(spegni)
    if (ridisegna && radice != null) vesti()
  }

  /**
   * The recipient id is stored under "a"; empty means none chosen, and personaVera may also yield
   * null.
   */
  private fun persona(): Rubrica.Persona? {
    val id = p().getString("a", "").orEmpty()
    return id.takeIf { it.isNotEmpty() }?.let { Rubrica.personaVera(this, it) }
  }

  /**
   * Turning secret mode on is refused without a device key. Both directions clear the draft, so
   * switching off discards unsent text. Without a recipient the people picker opens.
   */
  private fun cambiaSegreta(accesa: Boolean) {
    nascondi(ridisegna = false)
    if (accesa && !ChiaviDispositivo.esiste()) {
      avviso("Apri FroWay ed entra: la chiave di questo telefono non c'è ancora.")
      return
    }
    // La parola in corso si chiude prima di cambiare modalità.
    chiudiParola(correggi = false)
    if (accesa) traduci = false
    segreta = accesa
    bozza.setLength(0)
    inizioParola = 0
    maiuscoleDaSole()
    if (!accesa || persona() != null) mostraModo(TASTI) else mostraModo(PERSONE)
  }

  /**
   * Lists both contact groups. A tap stores that person's id as the recipient under "a" and
   * returns to the keys.
   */
  private fun faiPersone(): View {
    val ctx = this
    val tutti = Rubrica.persone(ctx) + Rubrica.altri(ctx)
    val colonna = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    if (tutti.isEmpty()) colonna.addView(TextView(ctx).apply {
      text = "Nessuno dei tuoi contatti usa FroWay: per scrivere in modo segreto serve che la persona lo abbia."
      setTextColor(tinte.tenue)
      setPadding(14.dp(), 18.dp(), 14.dp(), 18.dp())
    })
    tutti.forEach { chi ->
      colonna.addView(TextView(ctx).apply {
        text = chi.nome
        textSize = 17f
        setTextColor(tinte.testo)
        setPadding(16.dp(), 13.dp(), 16.dp(), 13.dp())
        setOnClickListener {
          p().edit().putString("a", chi.id).apply()
          mostraModo(TASTI)
        }
      })
    }
    return ScrollView(ctx).apply {
      setBackgroundColor(tinte.fondo)
      addView(colonna)
      layoutParams = FrameLayout.LayoutParams(-1, altezzaTasti())
    }
  }

  // --- cifrare ---------------------------------------------------------------

  private var cifrando = false

  /**
   * La cifratura gira in un thread a parte; il risultato torna sul thread principale,
   * che lo scrive nel campo.
   */
  private fun cifra() {
    chiudiParola(correggi = true)
    val quanto = bozza.toString().trim()
    // A blank draft is not sent.
    if (quanto.isEmpty()) return
    // Without a recipient the picker opens instead, and the draft is kept.
    val chi = persona() ?: run { mostraModo(PERSONE); return }
    if (StatoChat.bloccata(this, chi.id)) {
      avviso("Hai bloccato ${chi.nome}."); return
    }
    if (cifrando) return
    val lunga = bozza.length
    cifrando = true
    testoPannello.text = "Cifro…"
    Thread {
      // Any exception from sealing becomes null, reported below as a failure notice.
      val busta = runCatching { SigilloTastiera.chiudi(this.applicationContext, chi, quanto) }.getOrNull()
      // Back on the main thread before touching the input connection and views. The draft is
      // cleared only on success, so a failure leaves the text to retry.
      orologio.post {
        cifrando = false
        if (busta == null) {
          avviso("Non riesco a cifrare per ${chi.nome}: controlla la rete, e che sia fra le tue chat di FroWay.")
          return@post
        }
        currentInputConnection?.commitText(busta, 1)
        val via = minOf(lunga, bozza.length)
        bozza.delete(0, via); inizioParola = (inizioParola - via).coerceAtLeast(0)
        maiuscoleDaSole()
        vesti()
        // Il messaggio mandato finisce anche nella chat di FroWay.
        val rif = (if (inWhatsApp.isEmpty()) "" else Ponte.prefisso(inWhatsApp)) +
          SigilloTastiera.rif(busta)
        runCatching {
          if (inWhatsApp.isNotEmpty()) Ponte.visto(this, inWhatsApp, chi.id)
          Posta.dallaTastiera(this, chi.id, quanto, rif, true)
        }.onFailure { Log.w("FroWay", "dalla tastiera alla chat non scritto", it) }
      }
    }.start()
  }

  // --- la traduzione, in casa -----------------------------------------------

  private fun linguaMeta(): String =
    p().getString("lingua_meta", Traduttore.LINGUE[0].first) ?: Traduttore.LINGUE[0].first

  /**
   * Switching either way clears the draft, the translation and the last request.
   */
  private fun cambiaTraduci(accesa: Boolean) {
    nascondi(ridisegna = false)
    chiudiParola(correggi = false)
    if (accesa) segreta = false
    traduci = accesa
    bozza.setLength(0)
    inizioParola = 0
    tradotto = ""
    chiesto = ""
    maiuscoleDaSole()
    mostraModo(TASTI)
  }

  private fun cambiaLingua() {
    val lingue = Traduttore.LINGUE
    // Cycles to the next language. With 3 languages, index 2 wraps to 0; an unknown stored code
    // gives index -1 and so starts at 0.
    val prossima = lingue[(lingue.indexOfFirst { it.first == linguaMeta() } + 1) % lingue.size]
    p().edit().putString("lingua_meta", prossima.first).apply()
    // Clearing chiesto forces the next vesti to request a translation into the new language.
    chiesto = ""
    vesti()
  }

  /**
   * L'ultima richiesta di traduzione, come "lingua|testo". La traduzione parte poco
   * dopo che si smette di scrivere.
   */
  private var chiesto = ""
  /** La richiesta per la bozza di ora, nella forma di [chiesto]. */
  private fun richiesta() = "${linguaMeta()}|$bozza"
  /** La richiesta, come "lingua|testo", a cui risponde tradotto quando è riuscita. */
  private var tradottoDi = ""
  /**
   * Skips a request identical to the last one. A blank draft clears the translation without
   * calling Traduttore.
   */
  private val traduciOra = Runnable {
    val origine = bozza.toString()
    val meta = linguaMeta()
    val chiave = "$meta|$origine"
    if (chiave == chiesto) return@Runnable
    chiesto = chiave
    if (origine.isBlank()) {
      tradotto = ""; vesti(); return@Runnable
    }
    Traduttore.traduci(origine, meta) { risultato ->
      // Non si appiccica l'uscita di una bozza che non e' piu' quella.
      if (chiesto != chiave) return@traduci
      tradottoDi = if (risultato != null) chiave else ""
      tradotto = risultato
        ?: "(non riesco a tradurre: serve la rete la prima volta, per scaricare la lingua)"
      if (traduci) vesti()
    }
  }

  /**
   * Each keystroke reschedules the request, so translation starts 450 ms after typing pauses.
   */
  private fun chiediTraduzione() {
    if (richiesta() == chiesto) return
    orologio.removeCallbacks(traduciOra)
    orologio.postDelayed(traduciOra, 450)
  }

  /**
   * The translation is committed into the field, not the draft, followed by a space flagged
   * automatic as after a chosen word; then everything is reset.
   */
  private fun inserisciTradotto() {
    if (tradotto.isBlank() || bozza.isEmpty()) return
    if (tradottoDi != richiesta()) return
    currentInputConnection?.commitText("$tradotto ", 1)
    spazioAutomatico = true
    bozza.setLength(0); parola.setLength(0); inizioParola = 0; tradotto = ""; chiesto = ""
    vesti()
  }

  /**
   * Assigned in onCreateInputView together with the other panel buttons.
   */
  private lateinit var tastoLingua: TextView
  private lateinit var tastoInserisci: TextView

  // --- gli appunti -----------------------------------------------------------

  private fun faiAppunti(): View {
    val ctx = this
    val schermo = LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(tinte.fondo)
      layoutParams = FrameLayout.LayoutParams(-1, altezzaTasti())
    }
    // This local corpo shadows the body field while the list is built.
    val corpo = LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(8.dp(), 6.dp(), 8.dp(), 6.dp())
    }
    fun nota(testo: String) = corpo.addView(TextView(ctx).apply {
      text = testo
      textSize = 13f
      setTextColor(tinte.tenue)
      setPadding(6.dp(), 8.dp(), 6.dp(), 4.dp())
    })
    if (!Appunti.accesi(ctx)) {
      nota("La cronologia degli appunti è spenta. Accesa, la tastiera tiene le ultime cose che copi (solo qui sul telefono, per un'ora; quelle che fissi restano). Le password non le tiene.")
      corpo.addView(pastiglia("Accendi la cronologia") {
        Appunti.accendi(ctx, true); mostraModo(APPUNTI)
      })
    } else {
      val voci = Appunti.elenco(ctx)
      nota(if (voci.any { it.fisso }) "FISSATI" else "Fissati: nessuno (tocca 📌 su una copia per tenerla).")
      // Local flag, shadowing the field of the same name; it ensures the "RECENTI" header is added
      // once, before the first unpinned entry.
      var mostrato = false
      voci.forEach { voce ->
        if (!voce.fisso && !mostrato) { mostrato = true; nota("RECENTI") }
        corpo.addView(LinearLayout(ctx).apply {
          orientation = LinearLayout.HORIZONTAL
          gravity = Gravity.CENTER_VERTICAL
          background = GradientDrawable().apply {
            cornerRadius = 10.dp().toFloat(); setColor(tinte.tasto)
          }
          setPadding(10.dp(), 6.dp(), 4.dp(), 6.dp())
          addView(TextView(ctx).apply {
            text = voce.testo
            textSize = 14f
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(tinte.testo)
            setOnClickListener { aggiungi(voce.testo); vesti() }
          }, LinearLayout.LayoutParams(0, -2, 1f))
          addView(TextView(ctx).apply {
            text = "📌"
            textSize = 16f
            alpha = if (voce.fisso) 1f else 0.4f
            setPadding(10.dp(), 4.dp(), 8.dp(), 4.dp())
            // Toggles the pin, then rebuilds the screen to show the new state.
            setOnClickListener { Appunti.fissa(ctx, voce.testo, !voce.fisso); mostraModo(APPUNTI) }
          })
          addView(TextView(ctx).apply {
            text = "✕"
            textSize = 16f
            setTextColor(tinte.tenue)
            setPadding(8.dp(), 4.dp(), 8.dp(), 4.dp())
            setOnClickListener { Appunti.togli(ctx, voce.testo); mostraModo(APPUNTI) }
          })
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = 6.dp() })
      }
      // Shown when no unpinned entry was listed.
      if (!mostrato) nota("Recenti: niente copiato nell'ultima ora.")
    }
    schermo.addView(ScrollView(ctx).apply { addView(corpo) }, LinearLayout.LayoutParams(
      -1, 0, 1f
    ))
    val chiusura = LinearLayout(ctx).apply {
      orientation = LinearLayout.HORIZONTAL
      setPadding(4.dp(), 2.dp(), 4.dp(), 6.dp())
    }
    chiusura.addView(pastiglia("ABC") { mostraModo(TASTI) }, LinearLayout.LayoutParams(72.dp(), 40.dp()))
    chiusura.addView(View(ctx), LinearLayout.LayoutParams(0, 1, 1f))
    // Clear and turn-off buttons appear only while history is on.
    if (Appunti.accesi(ctx)) {
      chiusura.addView(pastiglia("Svuota") { Appunti.svuota(ctx); mostraModo(APPUNTI) },
        LinearLayout.LayoutParams(-2, 40.dp()))
      chiusura.addView(pastiglia("Spegni") { Appunti.accendi(ctx, false); mostraModo(APPUNTI) },
        LinearLayout.LayoutParams(-2, 40.dp()).apply { leftMargin = 6.dp() })
    }
    schermo.addView(chiusura)
    return schermo
  }

  // --- lo sticker ------------------------------------------------------------

  /** Manda la GIF della spia come contenuto, se il campo accetta GIF. */
  private fun sticker() {
    val ctx: Context = this
    val campo = currentInputEditorInfo ?: return
    val tipi = EditorInfoCompat.getContentMimeTypes(campo)
    if (tipi.none { ClipDescription.compareMimeTypes("image/gif", it) }) {
      avviso("Questa app non accetta sticker dalla tastiera.")
      return
    }
    // La GIF si copia dagli asset nella cache una volta sola.
    val dir = File(cacheDir, "sticker").also { it.mkdirs() }
    val gif = File(dir, "sticker_spia.gif")
    if (!gif.exists()) assets.open("sticker_spia.gif").use { input ->
      FileOutputStream(gif).use { input.copyTo(it) }
    }
    // The URI comes from FileProvider with authority packageName + ".file"; the receiving app is
    // granted read access in the commit below.
    val contenuto = InputContentInfoCompat(
      FileProvider.getUriForFile(ctx, "$packageName.file", gif),
      ClipDescription("Spia", arrayOf("image/gif")),
      null,
    )
    val ic = currentInputConnection ?: return
    val accettato = InputConnectionCompat.commitContent(
      ic, campo, contenuto, InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null,
    )
    // A false result means the receiving app declined the content.
    if (!accettato) avviso("L'app non ha preso lo sticker.")
  }

  /**
   * Never switches to fullscreen extract mode, even in landscape.
   */
  override fun onEvaluateFullscreenMode(): Boolean = false

  /**
   * Body modes stored in modo, and the gold accent used for active buttons.
   */
  private companion object {
    const val TASTI = 0
    const val EMOJI = 1
    const val PERSONE = 2
    const val APPUNTI = 3
    const val ORO = 0xFFF6A823.toInt()
  }
}
