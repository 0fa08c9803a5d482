/*
 * Scans a QR code through the legacy Camera API and hands its text back to the caller as the
 * activity result. onCreate either asks for the camera permission or builds the preview layout.
 * surfaceCreated opens and configures the camera and registers this activity for preview frames.
 * onPreviewFrame sends one frame at a time to a background thread for ZXing decoding, and the
 * volatile flags occupato and fatto coordinate the two threads. ferma releases the camera whenever
 * the surface goes away or the activity pauses.
 */
package eu.taldevo.froway

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.Camera
import android.os.Bundle
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Scanner QR con ZXing: anteprima della fotocamera su una SurfaceView,
 * decodifica dei fotogrammi su un thread a parte.
 */
class InquadraActivity : Activity(), SurfaceHolder.Callback, Camera.PreviewCallback {

    private var camera: Camera? = null
    private val lettore = QRCodeReader()
    /**
     * True while a decode thread is running; frames that arrive while it is set are dropped
     * instead of queued.
     */
    @Volatile private var occupato = false
    /**
     * Set once a QR text has been found; it stops further decoding and keeps onPause from calling
     * finish a second time.
     */
    @Volatile private var fatto = false
    // Vero mentre si chiede il permesso della fotocamera: quella pausa non chiude.
    private var chiesto = false

    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        // FLAG_SECURE keeps the camera preview out of screenshots and off non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Returning here leaves no content view; a grant leads to recreate in
            // onRequestPermissionsResult, which runs onCreate again. chiesto keeps the pause
            // caused by the permission dialog from closing the screen.
            chiesto = true; requestPermissions(arrayOf(Manifest.permission.CAMERA), 1); return
        }

        val superficie = SurfaceView(this)
        superficie.holder.addCallback(this)
        val radice = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            // -1 is MATCH_PARENT for both width and height.
            addView(superficie, FrameLayout.LayoutParams(-1, -1))
        }
        // Una sola indicazione, in cima.
        radice.addView(TextView(this).apply {
            text = Lingua.t("Inquadra il QR mostrato dal nodo")
            setTextColor(Color.WHITE)
            textSize = 16f
            setPadding(Stile.dp(this@InquadraActivity, 20), Stile.dp(this@InquadraActivity, 40),
                Stile.dp(this@InquadraActivity, 20), 0)
        })
        setContentView(radice)
    }

    override fun surfaceCreated(h: SurfaceHolder) {
        // Se la fotocamera non si apre, o il preview non parte, la schermata si chiude.
        val cam = runCatching { Camera.open() }.getOrNull()
        if (cam == null) {
            Lingua.toast(this, "Non riesco ad aprire la fotocamera.", Toast.LENGTH_LONG).show()
            finish(); return
        }
        camera = cam
        runCatching {
            // Only the on-screen preview is rotated; the bytes passed to onPreviewFrame keep the
            // sensor's orientation.
            cam.setDisplayOrientation(90)   // ritratto
            val parametri = cam.parameters
            if (parametri.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                parametri.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            // Mai una risoluzione enorme: la più grande con larghezza fino a 1280.
            parametri.supportedPreviewSizes
                .filter { it.width <= 1280 }
                .maxByOrNull { it.width * it.height }
                ?.let { parametri.setPreviewSize(it.width, it.height) }
            cam.parameters = parametri
            cam.setPreviewDisplay(h)
            cam.setPreviewCallback(this)
            cam.startPreview()
        }.onFailure {
            Log.w("FroWay", "fotocamera", it)
            finish()
        }
    }

    override fun surfaceDestroyed(h: SurfaceHolder) = ferma()
    override fun surfaceChanged(h: SurfaceHolder, f: Int, l: Int, a: Int) = Unit

    override fun onPause() {
        ferma(); super.onPause()
        // The camera was just released and is reopened only through surfaceCreated, so leaving
        // without a result closes the scanner.
        if (!fatto && !chiesto) finish()
    }

    override fun onRequestPermissionsResult(codice: Int, permessi: Array<out String>, esiti: IntArray) {
        chiesto = false
        // An empty result array, as when the request is interrupted, counts as a refusal and
        // closes the screen.
        if (esiti.firstOrNull() == PackageManager.PERMISSION_GRANTED) recreate() else finish()
    }

    private fun ferma() {
        // The callback is cleared before release so no frame reaches a released camera;
        // runCatching hides errors from a camera already released.
        camera?.let { runCatching { it.setPreviewCallback(null); it.stopPreview(); it.release() } }
        camera = null
    }

    override fun onPreviewFrame(dati: ByteArray?, cam: Camera?) {
        if (dati == null || occupato || fatto) return
        // Un fotogramma alla volta: la decodifica gira su un altro thread.
        val misura = runCatching { cam?.parameters?.previewSize }.getOrNull() ?: return
        occupato = true
        Thread {
            try {
                // The default preview format is NV21, whose first width*height bytes are
                // luminance; the source reads that whole area without mirroring.
                val sorgente = PlanarYUVLuminanceSource(
                    dati, misura.width, misura.height,
                    0, 0, misura.width, misura.height, false)
                // decode throws when the frame holds no readable QR code, which the catch below
                // treats as normal.
                val testo = lettore.decode(BinaryBitmap(HybridBinarizer(sorgente))).text
                if (testo != null && !fatto) {
                    fatto = true
                    // setResult and finish must run on the UI thread, not the decode thread.
                    runOnUiThread {
                        setResult(Activity.RESULT_OK, Intent().putExtra(TESTO, testo))
                        finish()
                    }
                }
            } catch (_: Throwable) { /* nessun QR in questo fotogramma: normale */ }
            finally {
                // Cleared on success and on failure, so the next frame can be accepted.
                occupato = false
            }
        }.start()
    }

    companion object { const val TESTO = "testo" }
}
