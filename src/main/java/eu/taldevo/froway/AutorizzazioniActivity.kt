/*
 * Builds a page that lists each permission or system setting the app can use, says whether it is
 * currently granted, and offers a tap action to grant it. Each time the activity resumes or a
 * permission request returns, disegna calls voci to query the live system state and then lays out
 * one row per item with a status label. Runtime permissions go through chiedi, which records in
 * shared preferences that each permission has been asked for. When a new request would no longer
 * show a system dialog, it opens the app details screen instead. Settings screens that fail to
 * open fall back to apriScheda, and if that fails too, a toast says where to look.
 */
package eu.taldevo.froway

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.verify.domain.DomainVerificationManager
import android.content.pm.verify.domain.DomainVerificationUserState
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat

// Pagina dei permessi: ogni voce dice a cosa serve, se è già data,
// e un tocco porta a darla.
class AutorizzazioniActivity : Activity() {

    /**
     * One row of the page. concessa is a snapshot taken when voci() ran, so it is refreshed only
     * by a new disegna call. dai runs on every tap, even when the item is already granted.
     */
    private class Voce(
        val icona: Int,
        val titolo: String,
        val serve: String,
        val concessa: Boolean,
        val dai: () -> Unit
    )

    /**
     * The user may grant or revoke things in system settings and then come back, so the page is
     * redrawn on every resume.
     */
    override fun onResume() { super.onResume(); disegna() }

    private fun ha(permesso: String) =
        checkSelfPermission(permesso) == PackageManager.PERMISSION_GRANTED

    private fun chiedi(vararg permessi: String) {
        // Se sono già stati chiesti tutti e il sistema non mostrerebbe
        // più il dialogo, l'unica strada è la scheda dell'app.
        val prefs = getSharedPreferences("froway_stato", MODE_PRIVATE)
        // gia is true only if every permission in this call was asked for before. For example,
        // READ_CONTACTS asked once and denied, with rationale still shown, is requested again. If
        // it is denied again and rationale turns false, the app details screen opens instead.
        // Tapping an already granted permission also ends there, because it was asked for before
        // and needs no rationale.
        val gia = permessi.all { prefs.getBoolean("chiesto|$it", false) }
        if (gia && permessi.none { shouldShowRequestPermissionRationale(it) }) {
            apriScheda(); return
        }

        // The flags are written before the request, so the next tap can tell that the dialog has
        // already been shown once.
        val ed = prefs.edit()
        permessi.forEach { ed.putBoolean("chiesto|$it", true) }
        ed.apply()
        requestPermissions(permessi, CHIEDI)
    }

    /**
     * Pass conPacchetto = false for screens that take no package: URI, such as the input method
     * list or the battery optimization list. Any failure to start the intent falls back to the app
     * details screen.
     */
    private fun apri(azione: String, conPacchetto: Boolean = true) {
        val i = Intent(azione)
        if (conPacchetto) i.data = Uri.parse("package:$packageName")
        try { startActivity(i) } catch (e: Exception) { apriScheda() }
    }

    private fun apriScheda() {
        // Se neanche la scheda dell'app si apre, si spiega a parole
        // dove trovarla.
        try {
            startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName")
                )
            )
        } catch (e: Throwable) {
            Lingua.toast(
                this,
                "Apri le impostazioni del telefono, alla voce App › FroWay.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * The result arrays and request code are not read. Redrawing re-queries every state, which
     * covers both grants and denials.
     */
    override fun onRequestPermissionsResult(codice: Int, permessi: Array<out String>, esiti: IntArray) {
        super.onRequestPermissionsResult(codice, permessi, esiti); disegna()
    }

    private fun linkNellApp(): Boolean {
        // I link si aprono nell'app se la gestione è permessa e almeno
        // un dominio è verificato o scelto dall'utente.
        return try {
            // Before Android 12 there is no per-user domain state to check, so links count as
            // allowed. voci only calls this from SDK 31 onward, so this branch is not reached from
            // the page.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
            val stato = getSystemService(DomainVerificationManager::class.java)
                ?.getDomainVerificationUserState(packageName) ?: return false
            // Both conditions must hold. Link handling must be allowed, and at least one host must
            // be VERIFIED or SELECTED. With no hosts at all, any() gives false.
            stato.isLinkHandlingAllowed &&
                stato.hostToStateMap.values.any {
                    it == DomainVerificationUserState.DOMAIN_STATE_VERIFIED ||
                        it == DomainVerificationUserState.DOMAIN_STATE_SELECTED
                }
        } catch (e: Throwable) { false }
    }

    private fun voci(): List<Voce> {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val im = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        val v = mutableListOf<Voce>()

        v += Voce(
            R.drawable.ic_persona,
            "Contatti",
            "Per trovare chi, fra i tuoi contatti, usa FroWay. Partono solo i numeri, e il server non li conserva.",
            ha(Manifest.permission.READ_CONTACTS)
        ) { chiedi(Manifest.permission.READ_CONTACTS) }

        v += Voce(
            R.drawable.ic_campanello,
            "Notifiche",
            "Per avvisarti quando arriva un messaggio, una chiamata, un articolo di un canale o qualcuno suona un campanello.",
            nm.areNotificationsEnabled() &&
                (Build.VERSION.SDK_INT < 33 || ha(Manifest.permission.POST_NOTIFICATIONS))
        ) {
            // On API 33+ without the permission, the runtime dialog is requested. Otherwise, for
            // example when the permission is held but notifications are switched off, the app
            // notification settings open.
            if (Build.VERSION.SDK_INT >= 33 &&
                !ha(Manifest.permission.POST_NOTIFICATIONS)
            ) chiedi(Manifest.permission.POST_NOTIFICATIONS)
            else try {
                startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                )
            } catch (e: Exception) { apriScheda() }
        }

        v += Voce(
            R.drawable.ic_mic,
            "Microfono",
            "Per i messaggi vocali e per le chiamate.",
            ha(Manifest.permission.RECORD_AUDIO)
        ) { chiedi(Manifest.permission.RECORD_AUDIO) }

        v += Voce(
            R.drawable.ic_camera,
            "Fotocamera",
            "Per le videochiamate. Le foto da mandare le scatta l'app della fotocamera, e non serve questo permesso.",
            ha(Manifest.permission.CAMERA)
        ) { chiedi(Manifest.permission.CAMERA) }

        // canUseFullScreenIntent and the matching settings screen exist only from API 34, so the
        // row is left out below that.
        if (Build.VERSION.SDK_INT >= 34)
            v += Voce(
                R.drawable.ic_telefono,
                "Chiamate a tutto schermo",
                "Per far comparire la chiamata in arrivo anche a telefono bloccato, come una telefonata.",
                nm.canUseFullScreenIntent()
            ) { apri("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT") }

        v += Voce(
            R.drawable.ic_chat,
            "Sopra le altre app",
            "Per la bolla: la chat che galleggia sopra le altre app.",
            Settings.canDrawOverlays(this)
        ) { apri(Settings.ACTION_MANAGE_OVERLAY_PERMISSION) }

        // The keyboard counts as enabled if any enabled input method belongs to this package. A
        // failure of the query counts as not enabled.
        val tastieraAccesa = try {
            im.enabledInputMethodList.any { it.packageName == packageName }
        } catch (e: Throwable) { false }
        v += Voce(
            R.drawable.ic_tastiera,
            "Tastiera FroWay accesa",
            "Per scrivere con la tastiera di FroWay e usare la modalità segreta nelle altre app.",
            tastieraAccesa
        ) { apri(Settings.ACTION_INPUT_METHOD_SETTINGS, false) }

        // The "in use" row appears only when the keyboard is enabled. The number of rows, and so
        // the total shown in the summary, varies with the device state.
        if (tastieraAccesa) {
            // La tastiera in uso è quella il cui id inizia col nostro pacchetto.
            v += Voce(
                R.drawable.ic_tastiera,
                "Tastiera FroWay in uso",
                "È la tastiera scelta in questo momento. Toccando scegli quale usare; puoi cambiarla anche mentre scrivi.",
                Settings.Secure.getString(contentResolver, "default_input_method")
                    ?.startsWith("$packageName/") == true
            ) { im.showInputMethodPicker() }
        }

        // Le voci del ponte compaiono solo se WhatsApp è installato.
        if (Ponte.haWhatsApp(this))
            // Whatever Ponte.chiediPermesso returns is started directly. Any Throwable falls back
            // to the app details screen.
            v += Voce(
                R.drawable.ic_invia,
                "Accesso alle notifiche",
                "Per il ponte con WhatsApp: far comparire qui i messaggi che ti arrivano su WhatsApp, nelle chat in cui lo accendi. FroWay guarda solo le notifiche di WhatsApp, e niente esce dal telefono.",
                Ponte.puoLeggere(this)
            ) { try { startActivity(Ponte.chiediPermesso()) } catch (e: Throwable) { apriScheda() } }

        if (Ponte.haWhatsApp(this))
            v += Voce(
                R.drawable.ic_spunte,
                "Accessibilità (solo per WhatsApp)",
                "Per mettere nella conversazione anche i messaggi che mandi tu da WhatsApp, e recuperare quelli che mancano quando apri una chat. FroWay guarda solo la schermata di WhatsApp.",
                Ponte.puoGuardare(this)
            ) { try { startActivity(Ponte.chiediDiGuardare()) } catch (e: Throwable) { apriScheda() } }

        val pm = getSystemService(POWER_SERVICE) as PowerManager
        v += Voce(
            R.drawable.ic_orologio,
            "Senza risparmio della batteria",
            "Per restare in una stanza segreta a lungo con lo schermo spento, e ricevere subito messaggi e chiamate anche quando il telefono dorme. Nell'elenco cerca FroWay e scegli «Non ottimizzare».",
            pm.isIgnoringBatteryOptimizations(packageName)
        ) {
            // This setting opens the general list rather than a per-app request, which is why the
            // explanation tells the user to find FroWay and pick «Non ottimizzare».
            apri(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, false)
        }

        // Added only from SDK 31, so linkNellApp always does the real domain check here.
        if (Build.VERSION.SDK_INT >= 31)
            v += Voce(
                R.drawable.ic_canale,
                "Aprire i link di FroWay nell'app",
                "Per aprire qui dentro gli inviti ai canali e alle stanze segrete, invece che nel browser.",
                linkNellApp()
            ) { apri(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS) }

        return v
    }

    private fun disegna() {
        val c = this
        val l = c.pagina("Autorizzazioni")
        val voci = voci()
        // For example, if 10 rows are built and 3 are not granted, the note reads "3 da dare su
        // 10.", and with 0 missing it reads "Tutte date.".
        val mancano = voci.count { !it.concessa }
        l.addView(
            Stile.nota(
                c,
                (if (mancano == 0) "Tutte date. "
                 else "$mancano da dare su ${voci.size}. ") +
                    "Nessuna è obbligata: ognuna accende un pezzo dell'app. Tocca una voce per darla; per toglierla si passa dalle impostazioni del telefono."
            ).apply { setPadding(Stile.dp(c, 16), Stile.dp(c, 6), Stile.dp(c, 16), Stile.dp(c, 10)) }
        )
        // Each row gets a trailing status label, then a divider from Aspetto.filo.
        voci.forEach { v ->
            // Ogni riga porta a destra lo stato della voce.
            val riga = c.voce(c.simbolo(v.icona), v.titolo, v.serve, v.dai)
            riga.addView(
                TextView(c).apply {
                    text = if (v.concessa) "✓ Data" else "Da dare"
                    textSize = 13f
                    gravity = android.view.Gravity.CENTER
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(
                        if (v.concessa) 0xFF34C77B.toInt()
                        else ContextCompat.getColor(c, R.color.froway_oro)
                    )
                    setPadding(Stile.dp(c, 12), 0, 0, 0)
                }
            )
            l.addView(riga)
            l.addView(Aspetto.filo(c, 58))
        }
        // This last row is always shown. It opens the app details screen, which is the only way
        // this page offers to revoke a permission.
        l.addView(
            c.voce(
                c.simbolo(R.drawable.ic_menu),
                "Tutte le impostazioni di FroWay nel telefono",
                "La scheda dell'app: da lì si tolgono i permessi dati."
            ) { apriScheda() }
        )
    }

    private companion object {
        /**
         * Request code passed to requestPermissions. onRequestPermissionsResult redraws without
         * comparing against it.
         */
        const val CHIEDI = 91
    }
}
