/*
 * Runs the sign-in screens: each step swaps a new card into the same vertical layout, and a
 * coroutine scope on the main thread runs the network calls on the IO dispatcher. onCreate first
 * decides whether to skip the screens: a device used as an entry node with no stored account goes
 * to NodoActivity, and an already signed-in user goes to CasaActivity. Otherwise costruisci draws
 * the first screen, and the user continues with Google, with email and password, or with a phone
 * number. The shared fields inCorso, avviso, identitaGoogle and inAttesaDelCodice carry state
 * between screens. A polling job watches the pending WhatsApp code and goes home as soon as a
 * check reports success.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat

import eu.taldevo.accesso.Accesso
import eu.taldevo.accesso.Forziere
import eu.taldevo.accesso.Google

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// La porta d'ingresso di FroWay: un solo account Working With Web, lo
// stesso delle altre app, con Google oppure con email e password. Da qui
// si può anche usare il dispositivo come nodo di ingresso, senza account.

class AccessoActivity : Activity() {

    /**
     * Created in onCreate before accesso, which is built on top of it, so it must be assigned
     * first.
     */
    private lateinit var forziere: Forziere
    /**
     * Internal rather than private, as are ambito, avviso, inCorso and the other internal members,
     * so the lavora extension in the same module can reach it.
     */
    internal lateinit var accesso: Accesso
    private lateinit var google: Google
    /**
     * Bound to the main thread, so code launched here can touch views directly and switches to
     * Dispatchers.IO only for network calls; onDestroy cancels it.
     */
    internal val ambito = CoroutineScope(Dispatchers.Main)

    private lateinit var radice: LinearLayout
    /**
     * Reassigned by every screen builder, so mostra always writes into the current card; it is
     * lateinit, so mostra must not be called before a screen has been built.
     */
    internal lateinit var avviso: TextView

    // L'attesa del codice WhatsApp in corso: finché resta questa, si
    // chiede al server se il codice è stato confermato.
    internal var inAttesaDelCodice: Accesso.Attesa? = null

    // La persona che Google ci ha appena detto chi è, finché non ci
    // dà il numero.
    internal var identitaGoogle: Google.Identita? = null

    // Già dentro, ma manca lo spazio SoWay: si completa con lo stesso
    // account Google.
    private var completa: Boolean = false

    /**
     * Busy flag: set by lavora and by the "send another code" buttons, checked by conGoogle, those
     * buttons and the polling loop so that no second request starts while one is running.
     */
    internal var inCorso = false

    // Il giro che chiede al server se il codice WhatsApp è confermato.
    private var sonda: Job? = null

    companion object {
        /**
         * Intent extra key read in onCreate; when missing it defaults to false, meaning an
         * ordinary sign-in.
         */
        const val COMPLETA = "completa"
    }

    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        forziere = Forziere(this)
        accesso = Accesso(forziere)
        google = Google(this)
        // completa is read before the checks below because it decides whether a signed-in user
        // still sees the screens.
        completa = intent.getBooleanExtra(COMPLETA, false)

        // Il dispositivo fa da nodo di ingresso e non ha un account:
        // si va alla schermata del nodo.
        if (Nodo.acceso(this) && !forziere.autenticato()) {
            // The node check runs first, but it only matches when no account is stored, so a
            // signed-in node device falls through to the next branch instead.
            startActivity(Intent(this, NodoActivity::class.java))
            finish()
            return
        }

        // Già dentro (e non è un completamento): si va a casa,
        // rinnovando il codice WP se serve.
        if (forziere.autenticato() && !completa) {
            // The WP code renewal is launched and not awaited; vaiACasa follows at once without
            // waiting for it.
            rinnovaSeServe()
            vaiACasa(dopoRegistrazione = false)
            return
        }
        // Reached only when no account is stored, or when the activity was opened to complete an
        // existing account.
        costruisci()
    }

    override fun onDestroy() {
        // Cancelling the scope also stops the polling job and any request still running in it.
        ambito.cancel()
        super.onDestroy()
    }

    // --- Quinte: ogni passo una schermata intera --------------------

    private fun testata(sotto: String) {
        // Shared header for every screen: logo at 72 by 72 dp with 20 dp below it, the brand text,
        // then the subtitle given by the caller.
        val logo = ImageView(this)
        logo.setImageResource(R.drawable.logo_froway)
        val misura = LinearLayout.LayoutParams(Stile.dp(this, 72), Stile.dp(this, 72))
            .apply { bottomMargin = Stile.dp(this@AccessoActivity, 20) }
        radice.addView(logo, misura)
        radice.addView(MarchioScritto(this, 38f), LinearLayout.LayoutParams(-2, -2))
        radice.addView(Stile.nota(this, sotto), Stile.margineSotto(this, 28))
    }

    private fun costruisci() {
        val sfondo = ContextCompat.getColor(this, R.color.froway_sfondo)
        // A fresh root layout is created on every call, so "Indietro" and "Ricomincia" rebuild the
        // first screen from scratch, discarding whatever step was showing.
        radice = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(sfondo)
            setPadding(
                Stile.dp(this@AccessoActivity, 24), Stile.dp(this@AccessoActivity, 40),
                Stile.dp(this@AccessoActivity, 24), Stile.dp(this@AccessoActivity, 32)
            )
        }

        testata("Scriviti con chi hai in rubrica, e rispondi a chi suona alla tua porta.")

        val cornice = Stile.card(this)
        cornice.addView(
            Stile.sottotitolo(this, if (completa) "Completa il tuo account" else "Entra"),
            Stile.margineSotto(this, 4)
        )
        // In completion mode the text names the stored email, or a generic phrase when none is
        // stored.
        val spiegazione = if (completa) {
            val loChiamiamo = forziere.email ?: "il tuo account"
            "Sei già dentro come $loChiamiamo, ma ti manca lo spazio SoWay " +
                "che a FroWay serve per le chat. Conferma con lo stesso account " +
                "Google e lo aggiungiamo."
        } else {
            "Un account solo, lo stesso delle altre app di Working With Web. " +
                "Se è la prima volta te lo creiamo adesso."
        }
        cornice.addView(Stile.nota(this, spiegazione), Stile.margineSotto(this, 20))
        cornice.addView(Stile.bottoneGoogle(this, "Continua con Google") { conGoogle() },
            Stile.margineSotto(this, 12))
        // The error line sits right under the Google button; until a message is shown its
        // visibility is left as Stile.errore sets it.
        avviso = Stile.errore(this); cornice.addView(avviso)

        // Senza Google: email e password, con due codici di conferma.
        if (!completa) {
            // The email-and-password buttons appear only when this is not a completion, since
            // completing an account is done with the same Google account only.
            cornice.addView(Stile.separatore(this, "oppure"), Stile.margineSotto(this, 12))
            cornice.addView(Stile.bottoneContorno(this, "Entra con email e password") {
                chiediPassword(nuovo = false)
            }, Stile.margineSotto(this, 10))
            cornice.addView(Stile.bottoneContorno(this, "Registrati con email") {
                chiediPassword(nuovo = true)
            }, Stile.margineSotto(this, 10))
            cornice.addView(Stile.nota(this,
                "Senza Google ti chiediamo due conferme: un codice alla tua " +
                "email e uno su WhatsApp."))
        }

        // Il dispositivo come nodo di ingresso, senza account.
        if (!completa) {
            cornice.addView(Stile.separatore(this, "oppure"), Stile.margineSotto(this, 12))
            cornice.addView(Stile.bottoneContorno(this,
                "Usa questo dispositivo come nodo di ingresso") {
                // The dialog starts NodoActivity without finishing this activity, so Back from the
                // node screen returns here.
                Dialogo(this)
                    .setTitle("Nodo di ingresso")
                    .setMessage(
                        "Questo dispositivo farà entrare in Tor i tuoi " +
                            "telefoni, per le stanze segrete. Non avrà un " +
                            "account: se un giorno ci entri, il nodo si " +
                            "spegne e i telefoni vanno riabbinati. Tienilo " +
                            "in carica e sul Wi-Fi."
                    )
                    .setNegativeButton("Annulla", null)
                    .setPositiveButton("Continua") { _, _ ->
                        startActivity(Intent(this, NodoActivity::class.java))
                    }.show()
            }, Stile.margineSotto(this, 10))
        }

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the card fills the width and is as tall as
        // its content.
        radice.addView(cornice, LinearLayout.LayoutParams(-1, -2))

        val scroll = ScrollView(this)
        scroll.setBackgroundColor(sfondo)
        scroll.addView(
            radice,
            LinearLayout.LayoutParams(-1, -2)
        )
        // The root sits inside a ScrollView so long cards stay reachable on small screens; later
        // steps only empty and refill the root, so this view tree is set once per costruisci.
        setContentView(scroll)
    }

    // --- Dal Google di ritorno al numero ----------------------------

    private fun conGoogle() {
        // Ignores taps while another request is running.
        if (inCorso) return
        lavora("Un momento...") {
            // A cancelled Google sign-in returns null from the block, which carries no outcome; a
            // failure carries Google's message.
            val esito = google.entra(this@AccessoActivity, false)
            when (esito) {
                is Google.Esito.Annullato -> null
                is Google.Esito.Fallito -> Accesso.Esito(false, esito.messaggio)
                is Google.Esito.Riuscito -> {
                    val idGoogle = esito.identita

                    // Se sei già dentro, l'account Google deve essere
                    // lo stesso.
                    val giaDentro = forziere.email
                    if (completa && !giaDentro.isNullOrBlank() &&
                        !giaDentro.equals(idGoogle.email, ignoreCase = true)) {
                        return@lavora Accesso.Esito(false,
                            "Hai scelto ${idGoogle.email}, ma sei dentro come " +
                                "$giaDentro. Scegli lo stesso account, oppure " +
                                "esci e rientra con quello nuovo.")
                    }

                    // Se il server ha già un esito per questo account lo
                    // si usa; altrimenti serve il numero.
                    val riuso = withContext(Dispatchers.IO) {
                        accesso.accediConGoogle(idGoogle.idToken, idGoogle.email, idGoogle.nome)
                    }
                    // A non-null result from accediConGoogle is returned unchanged; only a null
                    // result leads on to asking for the phone number.
                    if (riuso != null) return@lavora riuso

                    // The Google identity is kept so that chiediTelefono and the "Ho sbagliato
                    // numero" button can use it; the failed outcome with an empty message carries
                    // no text to show.
                    identitaGoogle = idGoogle
                    Accesso.Esito(false, "")   // nessun messaggio: si passa al numero
                }
            }
        }
    }

    internal fun chiediTelefono() {
        // Does nothing unless a Google identity is held; the token, email and name used below all
        // come from it.
        val traccia = identitaGoogle ?: return
        val cornice = Stile.card(this)
        cornice.addView(Stile.sottotitolo(this, "Manca solo il tuo numero"),
            Stile.margineSotto(this, 4))
        cornice.addView(Stile.nota(this,
            "Ciao ${traccia.nome}. In FroWay ci si trova dal numero di " +
                "telefono: chi ti ha in rubrica, e che anche tu hai in " +
                "rubrica, potrà scriverti qui."), Stile.margineSotto(this, 16))
        // The hint shows the expected form: a plus sign, then the country prefix and the number
        // with no spaces.
        val telefono = Stile.campo(this, "Il tuo numero (es. +393331234567)",
            InputType.TYPE_CLASS_PHONE)
        cornice.addView(telefono, Stile.margineSotto(this, 12))
        avviso = Stile.errore(this); cornice.addView(avviso, Stile.margineSotto(this, 12))
        cornice.addView(Stile.bottoneOro(this, "Mandami il codice su WhatsApp") {
            // The number is cleaned and checked locally before any request, so a malformed number
            // never reaches the server.
            val pulito = ripulisciNumero(telefono.text.toString())
            if (!numeroValido(pulito)) {
                mostra("Scrivi il numero col prefisso, es. +393331234567.")
                return@bottoneOro
            }
            lavora("Ti mando il codice su WhatsApp...") {
                withContext(Dispatchers.IO) {
                    // Registers with an empty password, the Google ID token and WhatsApp
                    // confirmation requested, unlike the email flow, which passes a password and
                    // no token.
                    accesso.registra(traccia.email, traccia.nome, "", pulito,
                        idTokenGoogle = traccia.idToken, confermaWhatsapp = true)
                }
            }
        }, Stile.margineSotto(this, 12))
        cornice.addView(Stile.nota(this,
            "Ti arriva un messaggio dal numero di SoWay con un codice: " +
                "serve a provare che il numero è tuo."), Stile.margineSotto(this, 12))
        cornice.addView(Stile.nota(this,
            "Insieme all'account nascono il tuo spazio su SoWay e il tuo " +
                "profilo su Working With Web e Somnio. Restano vuoti e fuori " +
                "dalla vetrina di SoWay finché non decidi di usarli."))

        // Only the root's children are replaced; the ScrollView set by costruisci stays, so
        // costruisci must have run before this screen.
        radice.removeAllViews()
        testata(traccia.email)
        radice.addView(cornice, LinearLayout.LayoutParams(-1, -2))
    }

    // --- Dalla password alla prova --------------------------------

    // Entrare con email e password, oppure registrarsi: in tutti e due
    // i casi seguono un codice via email e uno su WhatsApp.
    private fun chiediPassword(nuovo: Boolean) {
        // Clearing the Google identity makes the later WhatsApp screen offer "Ricomincia" instead
        // of "Ho sbagliato numero".
        identitaGoogle = null
        val cornice = Stile.card(this)
        cornice.addView(Stile.sottotitolo(this,
            if (nuovo) "Registrati con email" else "Entra con email e password"),
            Stile.margineSotto(this, 4))
        cornice.addView(Stile.nota(this,
            "Ti mandiamo un codice alla email e poi uno su WhatsApp: " +
            "servono tutti e due, ogni volta che entri da un telefono nuovo."),
            Stile.margineSotto(this, 16))

        val nome = Stile.campo(this, "Il tuo nome",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        // The name and phone fields are created in both modes but only added, and only read, when
        // registering.
        if (nuovo) { cornice.addView(nome, Stile.margineSotto(this, 10)) }

        val email = Stile.campo(this, "Email",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        cornice.addView(email, Stile.margineSotto(this, 10))

        val password = Stile.campo(this,
            if (nuovo) "Scegli una password (almeno 8 caratteri)" else "Password",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        cornice.addView(password, Stile.margineSotto(this, 10))

        // Il numero si chiede subito solo a chi si registra.
        val telefono = Stile.campo(this, "Il tuo numero (es. +393331234567)",
            InputType.TYPE_CLASS_PHONE)
        if (nuovo) { cornice.addView(telefono, Stile.margineSotto(this, 10)) }

        avviso = Stile.errore(this); cornice.addView(avviso, Stile.margineSotto(this, 12))
        cornice.addView(Stile.bottoneOro(this,
            if (nuovo) "Mandami il codice via email" else "Entra") {
            val indirizzo = email.text.toString().trim().lowercase()
            val segreto = password.text.toString()
            if (!Patterns.EMAIL_ADDRESS.matcher(indirizzo).matches()) {
                mostra("Scrivi la tua email.")
                return@bottoneOro
            }
            // The eight-character minimum is checked for sign-in too, so a shorter password never
            // reaches the server.
            if (segreto.length < 8) {
                mostra("La password ha almeno 8 caratteri.")
                return@bottoneOro
            }
            if (!nuovo) {
                lavora("Controllo...") {
                    withContext(Dispatchers.IO) { accesso.accediConPassword(indirizzo, segreto) }
                }
            } else {
                val chiamato = nome.text.toString().trim()
                val pulito = ripulisciNumero(telefono.text.toString())
                // A name needs at least two characters after trimming; the phone check comes after
                // it, so only the first problem found is shown.
                if (chiamato.length < 2) { mostra("Scrivi il tuo nome."); return@bottoneOro }
                if (!numeroValido(pulito)) {
                    mostra("Scrivi il numero col prefisso, es. +393331234567.")
                    return@bottoneOro
                }
                lavora("Ti mando il codice via email...") {
                    withContext(Dispatchers.IO) {
                        accesso.registra(indirizzo, chiamato, segreto, pulito)
                    }
                }
            }
        }, Stile.margineSotto(this, 10))
        // Goes back to the first screen, dropping anything typed here.
        cornice.addView(Stile.bottoneContorno(this, "Indietro") { costruisci() })

        // As in the other steps, only the root's children are replaced while the ScrollView stays.
        radice.removeAllViews()
        testata(if (nuovo) "Un account solo, per FroWay e le altre app di " +
            "Working With Web." else "Bentornato.")
        radice.addView(cornice, LinearLayout.LayoutParams(-1, -2))
    }

    // L'account non ha un numero di telefono: lo si chiede e lo si
    // conferma con un codice su WhatsApp.
    private fun chiediNumeroPerAccesso(attesa: Accesso.Attesa) {
        // Clearing the pending code stops a polling loop tied to an earlier WhatsApp wait, since
        // the loop runs only while this field holds its own attesa.
        inAttesaDelCodice = null
        val cornice = Stile.card(this)
        cornice.addView(Stile.sottotitolo(this, "Manca il tuo numero"),
            Stile.margineSotto(this, 4))
        cornice.addView(Stile.nota(this,
            "Sul tuo account non c'è un numero di telefono. In FroWay ci si " +
                "trova dal numero: scrivilo, e te lo confermiamo con un codice " +
                "su WhatsApp."), Stile.margineSotto(this, 16))
        val telefono = Stile.campo(this, "Il tuo numero (es. +393331234567)",
            InputType.TYPE_CLASS_PHONE)
        cornice.addView(telefono, Stile.margineSotto(this, 12))
        avviso = Stile.errore(this); cornice.addView(avviso, Stile.margineSotto(this, 12))
        cornice.addView(Stile.bottoneOro(this, "Mandami il codice su WhatsApp") {
            val pulito = ripulisciNumero(telefono.text.toString())
            if (!numeroValido(pulito)) {
                mostra("Scrivi il numero col prefisso, es. +393331234567.")
                return@bottoneOro
            }
            lavora("Ti mando il codice su WhatsApp...") {
                // The attesa is sent back with the new number so the server can continue the same
                // sign-in.
                withContext(Dispatchers.IO) { accesso.numeroPerAccesso(attesa, pulito) }
            }
        })
        radice.removeAllViews()
        // The header shows the masked email from the attesa rather than a full address.
        testata(attesa.emailCoperta)
        radice.addView(cornice, LinearLayout.LayoutParams(-1, -2))
    }

    private fun chiediCodiceEmail(attesa: Accesso.Attesa) {
        // Clearing the field here also stops any running WhatsApp poll, as on the number screen.
        inAttesaDelCodice = null
        val cornice = Stile.card(this)
        cornice.addView(Stile.sottotitolo(this, "Controlla la tua email"),
            Stile.margineSotto(this, 4))
        cornice.addView(Stile.nota(this,
            "Ti abbiamo mandato un codice a ${attesa.emailCoperta}. Scrivilo " +
                "qui: subito dopo te ne mandiamo uno su WhatsApp, per il numero."),
            Stile.margineSotto(this, 16))
        val codice = Stile.campo(this, "Il codice a sei cifre", InputType.TYPE_CLASS_NUMBER)
        cornice.addView(codice, Stile.margineSotto(this, 12))
        avviso = Stile.errore(this); cornice.addView(avviso, Stile.margineSotto(this, 12))
        cornice.addView(Stile.bottoneOro(this, "Conferma") {
            // Non-digits are dropped before the length check: "123 456" becomes "123456" and
            // passes, "12-34-5" leaves five digits and is rejected.
            val solo = codice.text.toString().filter { it.isDigit() }
            if (solo.length != 6) { mostra("Il codice ha sei cifre."); return@bottoneOro }
            lavora("Controllo il codice...") {
                confermaEmail(attesa, solo)
            }
        }, Stile.margineSotto(this, 10))
        // Sets inCorso itself instead of going through lavora, so this request shows no outcome
        // screen; mostraRimandoEmail runs on the main scope.
        cornice.addView(Stile.bottoneContorno(this, "Mandami un altro codice") {
            if (inCorso) return@bottoneContorno
            inCorso = true
            mostra("Te ne mando un altro...", errore = false)
            ambito.launch { mostraRimandoEmail(attesa) }
        }, Stile.margineSotto(this, 10))
        // Restarts from the first screen; the attesa is dropped.
        cornice.addView(Stile.bottoneContorno(this, "Ricomincia") { costruisci() })
        radice.removeAllViews()
        testata(attesa.emailCoperta)
        radice.addView(cornice, LinearLayout.LayoutParams(-1, -2))
    }

    // Il passo da fare lo dice l'attesa: codice email, numero mancante
    // o codice WhatsApp.
    internal fun chiediCodice(attesa: Accesso.Attesa) {
        // Email and missing-number steps hand off to their own screens; only any other value of
        // passo reaches the WhatsApp code screen below.
        if (attesa.passo == "email") { chiediCodiceEmail(attesa); return }
        if (attesa.passo == "numero") { chiediNumeroPerAccesso(attesa); return }
        // Storing the attesa both marks the wait as current and is the condition the polling loop
        // checks by identity.
        inAttesaDelCodice = attesa
        val cornice = Stile.card(this)
        cornice.addView(Stile.sottotitolo(this, "Controlla WhatsApp"),
            Stile.margineSotto(this, 4))
        // The bot number is shown with exactly one leading plus: "39333" and "+39333" both become
        // "+39333"; when it is blank that clause is left out.
        cornice.addView(Stile.nota(this,
            if (attesa.serveTitolare) {
                "Il numero ${attesa.telefono} è già collegato a un altro " +
                    "account. Per usarlo anche qui scrivi il codice che " +
                    "abbiamo mandato alla sua email (${attesa.emailTitolare})."
            } else {
                "Ti abbiamo mandato un codice su WhatsApp al ${attesa.telefono}" +
                    (if (attesa.numeroBot.isNotBlank())
                        ", dal numero di SoWay (+${attesa.numeroBot.trimStart('+')})"
                    else "") +
                    ". Rispondi a quel messaggio con il codice, oppure scrivilo " +
                    "qui. Finché non lo confermi, l'assistente di quel numero " +
                    "non ti risponde ad altro: aspetta il codice."
            }), Stile.margineSotto(this, 16))
        val codice = Stile.campo(this, "Il codice a sei cifre", InputType.TYPE_CLASS_NUMBER)
        cornice.addView(codice, Stile.margineSotto(this, 12))
        avviso = Stile.errore(this); cornice.addView(avviso, Stile.margineSotto(this, 12))
        cornice.addView(Stile.bottoneOro(this, "Conferma") {
            val solo = codice.text.toString().filter { it.isDigit() }
            if (solo.length != 6) { mostra("Il codice ha sei cifre."); return@bottoneOro }
            lavora("Controllo il codice...") {
                confermaCodice(attesa, solo)
            }
        }, Stile.margineSotto(this, 10))
        // Il codice si rimanda solo quando arriva su WhatsApp.
        if (!attesa.serveTitolare) {
            // The resend button is left out when the code went to the existing owner's email
            // instead of WhatsApp.
            cornice.addView(Stile.bottoneContorno(this, "Mandami un altro codice") {
                if (inCorso) return@bottoneContorno
                inCorso = true
                mostra("Te ne mando un altro...", errore = false)
                ambito.launch { mostraRimandoCodice(attesa) }
            }, Stile.margineSotto(this, 10))
        }
        // With a Google identity held, the user returns to the phone screen; otherwise to the
        // first screen. Clearing the field first ends the poll.
        cornice.addView(Stile.bottoneContorno(this,
            if (identitaGoogle != null) "Ho sbagliato numero" else "Ricomincia") {
            inAttesaDelCodice = null
            if (identitaGoogle != null) chiediTelefono() else costruisci()
        })
        radice.removeAllViews()
        testata(attesa.telefono)
        radice.addView(cornice, LinearLayout.LayoutParams(-1, -2))

        // Intanto, ogni tre secondi, si chiede al server se il codice è
        // stato confermato, per esempio rispondendo su WhatsApp. Si salta
        // il giro mentre è in corso un altro lavoro.
        sonda?.cancel()
        sonda = ambito.launch {
            // The loop is tied to this attesa by reference: once the field is cleared or replaced
            // by another attesa, it ends; sonda?.cancel() above keeps at most one loop running.
            while (inAttesaDelCodice === attesa) {
                delay(3000)
                // Rechecked after the three-second delay, because the screen may have changed
                // while waiting.
                if (inAttesaDelCodice !== attesa) break
                // Skips the check while another request is running, so the poll does not overlap a
                // typed confirmation or a resend.
                if (inCorso) continue
                val esito = withContext(Dispatchers.IO) {
                    numeroConfermatoOrNull(attesa)
                } ?: continue
                // The field is checked once more after the IO call returns; only then is it
                // cleared and the user sent home, with the entry node switched off by vaiACasa's
                // default.
                if (esito.riuscito && inAttesaDelCodice === attesa) {
                    inAttesaDelCodice = null
                    vaiACasa()
                    return@launch
                }
            }
        }
    }

    // --- Fondamenta -------------------------------------------------

    private fun ripulisciNumero(grezzo: String): String =
        grezzo.trim().replace(Regex("[\\s\\-().]"), "")

    /**
     * ripulisciNumero trims and removes whitespace, hyphens, brackets and dots, so "+39 (333)
     * 123-4567" becomes "+393331234567"; this check then needs a plus followed by 8 to 15 digits,
     * so that result, with 12 digits, passes, while "3331234567" with no plus fails.
     */
    private fun numeroValido(pulito: String): Boolean =
        pulito.matches(Regex("^\\+[0-9]{8,15}$"))

    private fun lavora(attesa: String, blocco: suspend () -> Accesso.Esito?) {
        // inCorso is set before the busy text shows; the lavora extension with the block only is
        // the one that runs it.
        inCorso = true
        mostra(attesa, errore = false)
        // The next screen is picked by the extension lavora (AccessoActivityLavora.kt).
        lavora(blocco)
    }

    /**
     * Errors use the error color; progress messages pass errore = false for the muted text color.
     * The line is made visible every time.
     */
    internal fun mostra(testo: String, errore: Boolean = true) {
        avviso.text = testo
        avviso.setTextColor(
            ContextCompat.getColor(this, if (errore) R.color.froway_errore else R.color.froway_testo_tenue)
        )
        avviso.visibility = View.VISIBLE
    }

    private fun rinnovaSeServe() {
        // Returns at once unless the stored WP code needs renewing; otherwise the renewal runs on
        // IO and its result is not used here.
        if (!forziere.codiceWpDaRinnovare()) return
        ambito.launch {
            withContext(Dispatchers.IO) { accesso.rinnovaCodiceWp() }
        }
    }

    /**
     * From onCreate it is called with false, because the user was already signed in; after a
     * sign-in the default true also switches off this device's entry node.
     */
    internal fun vaiACasa(dopoRegistrazione: Boolean = true) {
        // Appena entrati in un account, il nodo di ingresso di questo
        // dispositivo si spegne.
        if (dopoRegistrazione) Nodo.distruggi(this)
        // finish removes this activity so Back from home does not return to the sign-in screens.
        startActivity(Intent(this, CasaActivity::class.java))
        finish()
    }
}
