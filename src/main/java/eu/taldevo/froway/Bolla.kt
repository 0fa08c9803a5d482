package eu.taldevo.froway

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import eu.taldevo.accesso.Forziere
import eu.taldevo.chat.PersonaChat
import kotlin.math.abs

/**
 * La bolla che galleggia sopra le altre app: toccata apre la chat nella sua
 * finestra (ConversazioneBollaActivity), trascinata si sposta. Finché è accesa
 * ritira la posta da sola e mostra quanti messaggi aspettano.
 */
object Bolla {

    private const val PREF = "froway_bolla"
    private const val OGNI_MS = 30_000L

    private var vista: TextView? = null
    private val orologio = Handler(Looper.getMainLooper())

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun accesa(ctx: Context): Boolean = prefs(ctx).getBoolean("accesa", false)

    /** La schermata di sistema per stare sopra le altre app. */
    fun chiediPermesso(ctx: Context): Intent =
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + ctx.packageName))

    /** La chat che la bolla ha mostrato per ultima: la si riapre quella. */
    fun mostrata(ctx: Context, persona: String) {
        prefs(ctx).edit().putString("persona", persona).apply()
    }

    @SuppressLint("ClickableViewAccessibility")
    fun avvia(ctx: Context) {
        prefs(ctx).edit().putBoolean("accesa", true).apply()
        if (vista != null || !Settings.canDrawOverlays(ctx)) return
        val app = ctx.applicationContext
        val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val lato = Stile.dp(app, 56)
        val posto = WindowManager.LayoutParams(lato, lato,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT).apply {
            gravity = Gravity.TOP or Gravity.START; y = Stile.dp(app, 160)
        }
        val v = TextView(app).apply {
            text = "💬"; textSize = 20f; gravity = Gravity.CENTER; typeface = Typeface.DEFAULT_BOLD
            setTextColor(ContextCompat.getColor(app, R.color.froway_su_oro))
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(ContextCompat.getColor(app, R.color.froway_oro))
            }
            elevation = Stile.dp(app, 6).toFloat()
        }
        // Col dito si sposta; un tocco che non si è mosso apre (o chiude) la chat.
        var da = floatArrayOf(0f, 0f, 0f, 0f)
        v.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> da = floatArrayOf(e.rawX, e.rawY, posto.x.toFloat(), posto.y.toFloat())
                MotionEvent.ACTION_MOVE -> {
                    posto.x = (da[2] + e.rawX - da[0]).toInt(); posto.y = (da[3] + e.rawY - da[1]).toInt()
                    runCatching { wm.updateViewLayout(v, posto) }
                }
                MotionEvent.ACTION_UP ->
                    if (abs(e.rawX - da[0]) < lato / 4 && abs(e.rawY - da[1]) < lato / 4) tocca(app)
            }
            true
        }
        if (runCatching { wm.addView(v, posto) }.isFailure) return
        vista = v
        giro(app)
    }

    fun ferma(ctx: Context) {
        prefs(ctx).edit().putBoolean("accesa", false).apply()
        orologio.removeCallbacksAndMessages(null)
        vista?.let { v -> runCatching { (ctx.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(v) } }
        vista = null
    }

    private fun tocca(app: Context) {
        // Con la finestra davanti, il tocco la chiude.
        ConversazioneBollaActivity.aperta?.takeIf { ConversazioneBollaActivity.inVista }?.let { it.finish(); return }
        // La chat mostrata l'ultima volta, se no quella con il messaggio più recente.
        val id = prefs(app).getString("persona", null)?.takeIf { Rubrica.persona(app, it) != null }
            ?: Rubrica.conversazioni(app).mapNotNull { p -> PersonaChat.messaggi(app, p.id).lastOrNull()?.let { p.id to it.quando } }
                .maxByOrNull { it.second }?.first
        if (id == null) {
            app.startActivity(Intent(app, CasaActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        app.startActivity(Intent(app, ConversazioneBollaActivity::class.java).putExtra("persona", id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Ritira la posta, avvisa, e scrive sulla bolla quanti messaggi non sono letti. */
    private fun giro(app: Context) {
        Thread {
            runCatching { Avvisi.ritiraEAvvisa(app, Forziere(app)) }
            val n = runCatching { Rubrica.conversazioni(app).sumOf { PersonaChat.nonLetti(app, it.id).size } }.getOrDefault(0)
            orologio.post {
                val v = vista ?: return@post
                v.text = if (n > 0) "$n" else "💬"
                orologio.postDelayed({ if (vista != null) giro(app) }, OGNI_MS)
            }
        }.start()
    }
}
