package eu.taldevo.froway

import android.content.Context
import android.os.Build
import android.util.Log
import java.util.concurrent.CountDownLatch

/**
 * Trascrizione delle note vocali con SpeechRecognizer, sul telefono o con Google, secondo
 * quanto scelto per ciascuna chat. I testi ottenuti restano nelle preferenze.
 */
object Trascrizione {

    /** 0 spenta, 1 sul telefono, 2 con Google (l'audio va fuori dal telefono). */
    const val SPENTA = 0
    /**
     * These values are saved per chat, so changing them changes the meaning of stored settings.
     */
    const val SUL_TELEFONO = 1
    const val CON_GOOGLE = 2

    /**
     * The empty tag stands for the phone's locale; chiedi replaces it with Locale.getDefault().
     */
    val LINGUE: List<Pair<String, String>> = listOf(
        "" to "Quella del telefono",
        "it-IT" to "Italiano",
        "tr-TR" to "Türkçe",
        "en-US" to "English",
        "es-ES" to "Español",
        "fr-FR" to "Français",
        "de-DE" to "Deutsch",
    )

    /**
     * Keys in this file use the prefixes m|, l|, si| with the chat, and t| with the reference.
     */
    private const val PREF = "froway_trascritti"

    /** Del vocale si leggono al più i primi quattro minuti. */
    private const val MASSIMO_MS = 240_000L

    /** Il riconoscimento sul telefono c'è? */
    fun disponibile(ctx: Context): Boolean =
        Build.VERSION.SDK_INT >= 33 &&
            runCatching { android.speech.SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx) }
                .getOrDefault(false)

    /** Il riconoscimento di Google c'è sul telefono? */
    fun conGoogle(ctx: Context): Boolean =
        Build.VERSION.SDK_INT >= 33 &&
            runCatching { android.speech.SpeechRecognizer.isRecognitionAvailable(ctx) }
                .getOrDefault(false)

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /** La modalità è per interlocutore; chi già l'aveva attiva la ritrova così com'era. */
    fun modo(ctx: Context, chat: String): Int =
        prefs(ctx).getInt("m|$chat", if (prefs(ctx).getBoolean("si|$chat", false)) SUL_TELEFONO else SPENTA)

    fun accesa(ctx: Context, chat: String): Boolean = modo(ctx, chat) != SPENTA

    fun lingua(ctx: Context, chat: String): String = prefs(ctx).getString("l|$chat", "") ?: ""

    fun imposta(ctx: Context, chat: String, modo: Int, lingua: String = lingua(ctx, chat)) {
        prefs(ctx).edit()
            .putInt("m|$chat", modo).putString("l|$chat", lingua).remove("si|$chat").apply()
        // The set covers every chat, so all of them are cleared.
        falliti.clear() // con un altro mezzo si riprova anche quello che non riuscì
    }

    /** Il testo dietro un riferimento, se c'è. */
    fun testo(ctx: Context, rif: String): String? {
        // Un riferimento vuoto non trova mai niente.
        if (rif.isBlank() || rif in falliti) return ""
        // A stored blank text counts as no text.
        return prefs(ctx).getString("t|$rif", null)?.takeIf { it.isNotBlank() }
    }

    /** I riferimenti la cui trascrizione non ha dato testo. */
    private val falliti = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    /** Una trascrizione alla volta. */
    private val coda = java.util.concurrent.Executors.newSingleThreadExecutor()
    private val inCorso = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    fun chiedi(ctx: Context, chat: String, rif: String, percorso: String, fatto: () -> Unit) {
        // The same reference is never queued twice while it is still pending.
        if (rif.isBlank() || !inCorso.add(rif)) return
        // The application context keeps the queued task from holding an Activity.
        val app = ctx.applicationContext
        // Mode and language are read when the request is made, not when the queue reaches it.
        val remoto = modo(app, chat) == CON_GOOGLE && conGoogle(app)
        val lng = lingua(app, chat).ifBlank { java.util.Locale.getDefault().toLanguageTag() }

        coda.execute {
            val testo = runCatching {
                if (!remoto && !disponibile(app)) "" else scrivi(app, percorso, remoto, lng)
            }.onFailure { t -> Log.w(TAG, "vocale non trascritto", t) }.getOrDefault("")
            // A blank result is remembered only in memory, and testo then returns "" for that
            // reference.
            if (testo.isBlank()) falliti.add(rif)
            else prefs(app).edit().putString("t|$rif", testo.trim()).apply()
            // The reference is released before the callback, so the callback can ask again. Any
            // exception from the callback is swallowed.
            inCorso.remove(rif)
            runCatching { fatto() }
        }
    }

    /**
     * Si tagliano i pezzi parlati di tutto il vocale e ognuno si dà al riconoscimento per conto
     * suo.
     */
    private fun scrivi(ctx: Context, percorso: String, remoto: Boolean, lng: String): String {
        if (Build.VERSION.SDK_INT < 33) return ""
        val voce = decodePcm(percorso) ?: return ""
        alza(voce)
        val pezzi = parlati(voce)
        Log.i(TAG, "trascrizione: ${pezzi.size} tratti parlati, ${if (remoto) "con Google" else "sul telefono"}, $lng")
        val parzialisRaccolti = pezzi.map { (a, b) ->
            val tratto = voce.copyOfRange(a, b)
            // Tracts are recognized one after another, in order. Empty results are dropped, and
            // the rest are joined with spaces.
            val t = riconosci(ctx, tratto, remoto, lng).trim()
            // Se Google non dà nulla, si riprova sul telefono.
            val testo = if (t.isEmpty() && remoto && disponibile(ctx)) riconosci(ctx, tratto, false, lng).trim() else t
            // 32000 bytes are one second of 16-bit mono audio at 16000 Hz.
            Log.i(TAG, "trascrizione: tratto di ${(b - a) / 32000.0} secondi, ${testo.length} caratteri")
            testo
        }.filter { it.isNotEmpty() }
        return parzialisRaccolti.joinToString(" ")
    }

    /**
     * Si alza tutto, fino a otto volte, al massimo che non faccia saltare il picco.
     */
    private fun alza(voce: ByteArray) {
        val b = java.nio.ByteBuffer.wrap(voce).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        var picco = 1
        for (i in 0 until b.remaining()) picco = maxOf(picco, kotlin.math.abs(b.get(i).toInt()))
        // The peak starts at 1, so an all-zero buffer never divides by zero. A peak of 2000 gives
        // the cap of 8. A peak of 20000 gives 1.3. Any peak above about 22609 gives 1.15 or less,
        // and nothing changes.
        val guadagno = minOf(8.0, 26_000.0 / picco) // fino a 26000 ≈ all'80 per cento del tetto
        if (guadagno <= 1.15) return
        for (i in 0 until b.remaining())
            // Values are clamped to the 16-bit range before the cast, so a louder sample saturates
            // instead of wrapping.
            b.put(i, (b.get(i) * guadagno).toInt().coerceIn(-32768, 32767).toShort())
    }

    /**
     * 320 samples are 640 bytes.
     */
    private const val BLOCCO = 320 // 20 millisecondi, a 16000 Hz mono

    /**
     * I tratti parlati, con poco margine a ciascuno, come coppie di posizioni in byte.
     */
    private fun parlati(voce: ByteArray): List<Pair<Int, Int>> {
        val b = java.nio.ByteBuffer.wrap(voce).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val blocchi = b.remaining() / BLOCCO
        // Fewer than 5 blocks (100 ms) gives no tracts.
        if (blocchi < 5) return emptyList()

        // La soglia si ricava dal rumore di fondo di ciascun vocale, non da un numero fisso.
        val rms = DoubleArray(blocchi) { i ->
            var tot = 0.0
            for (j in 0 until BLOCCO) { val x = b.get(i * BLOCCO + j).toDouble(); tot += x * x }
            kotlin.math.sqrt(tot / BLOCCO)
        }
        val ordinati = rms.sorted()
        // il rumore di fondo, ma senza lasciarsi ingannare dai silenzi netti delle pause
        val fondo = ordinati[blocchi / 10]
        val soglia = maxOf(250.0, fondo * 3)

        val tratti = ArrayList<Pair<Int, Int>>()
        var da = -1
        var muto = 0
        for (i in 0 until blocchi) {
            if (rms[i] >= soglia) {
                if (da < 0) da = i
                muto = 0
            } else if (da >= 0) muto++
            // si chiude sulla pausa, ma non si lascia scappare nulla: oltre i 14 secondi si
            // spezza comunque, e quello che sta nel mezzo non si perde.
            val fine = i == blocchi - 1
            // A tract closes after 28 quiet blocks (560 ms), after 700 blocks (14 s) of length, or
            // at the last block. The tract then ends where the quiet run began.
            if (da >= 0 && (muto >= 28 || (da >= 0 && i - da >= 700) || fine)) {
                val f = i - muto
                // A tract needs at least 10 voiced blocks (200 ms). It keeps 10 blocks (200 ms)
                // before and 12 blocks (240 ms) after, clamped to the audio. Block indexes become
                // byte offsets as block × 320 × 2, so block 50 starts at byte 32000.
                if (f - da >= 10) { // qualcosa di più di un colpo di tosse
                    val inizio = (da - 10).coerceAtLeast(0) * BLOCCO * 2
                    val dopo = (f + 12).coerceAtMost(blocchi) * BLOCCO * 2
                    tratti.add(inizio to dopo)
                }
                da = -1; muto = 0
            }
        }
        return tratti
    }

    /**
     * L'audio, PCM 16 bit, 16000 Hz, mono, passa al riconoscimento da una pipe, senza file.
     */
    private fun riconosci(ctx: Context, voce: ByteArray, remoto: Boolean, lng: String): String {
        if (Build.VERSION.SDK_INT < 33 || voce.isEmpty()) return ""
        val canale = android.os.ParcelFileDescriptor.createPipe()
        // A separate daemon thread writes into the pipe. That way a full pipe never blocks this
        // thread, and the writer never keeps the process alive.
        val versa = Thread {
            runCatching {
                android.os.ParcelFileDescriptor.AutoCloseOutputStream(canale[1]).use { out ->
                    out.write(voce)
                    // un secondo di silenzio alla fine
                    out.write(ByteArray(16000 * 2))
                }
            }
        }.also { it.isDaemon = true; it.start() }

        // Il riscontro racconta i passi del riconoscimento; il testo riconosciuto va a parte.
        val risRilevata = StringBuilder() // il testo riconosciuto
        val riscontro = StringBuffer()
        val fine = CountDownLatch(1)
        val h = android.os.Handler(android.os.Looper.getMainLooper())
        var sr: android.speech.SpeechRecognizer? = null
        val chiudi = Runnable { fine.countDown() }
        // The recognizer is created, started and destroyed on the main looper. Its callbacks
        // arrive there too, so the latch and the debounce run on that thread.
        h.post {
            try {
                val nuovo = if (remoto) android.speech.SpeechRecognizer.createSpeechRecognizer(ctx)
                            else android.speech.SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx)
                nuovo.setRecognitionListener(object : android.speech.RecognitionListener {
                    override fun onReadyForSpeech(params: android.os.Bundle?) { riscontro.append("pronto ") }
                    override fun onBeginningOfSpeech() { riscontro.append("voce ") }
                    override fun onRmsChanged(rmsdB: Float) {}
                    override fun onBufferReceived(buffer: ByteArray?) {}
                    override fun onEndOfSpeech() { riscontro.append("fine ") }
                    override fun onPartialResults(parziali: android.os.Bundle?) {}
                    override fun onSegmentResults(parziali: android.os.Bundle) {
                        aggiungi(riscontro, risRilevata, parziali)
                        chiudiFraPoco(h, chiudi)
                    }
                    override fun onEndOfSegmentedSession() { chiudiFraPoco(h, chiudi) }
                    override fun onEvent(tipo: Int, params: android.os.Bundle?) {}
                    override fun onResults(results: android.os.Bundle?) {
                        aggiungi(riscontro, risRilevata, results)
                        chiudiFraPoco(h, chiudi)
                    }
                    override fun onError(errore: Int) {
                        riscontro.append("errore$errore ")
                        chiudiFraPoco(h, chiudi)
                    }
                })
                val intent = android.content.Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, lng)
                    .putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lng)
                    // fuori rete, se non si è scelto Google
                    .putExtra(android.speech.RecognizerIntent.EXTRA_PREFER_OFFLINE, !remoto)
                    .putExtra(android.speech.RecognizerIntent.EXTRA_AUDIO_SOURCE, canale[0])
                    .putExtra(android.speech.RecognizerIntent.EXTRA_AUDIO_SOURCE_CHANNEL_COUNT, 1)
                    .putExtra(android.speech.RecognizerIntent.EXTRA_AUDIO_SOURCE_ENCODING,
                        android.media.AudioFormat.ENCODING_PCM_16BIT)
                    .putExtra(android.speech.RecognizerIntent.EXTRA_AUDIO_SOURCE_SAMPLING_RATE, 16000)
                nuovo.startListening(intent)
                sr = nuovo
            } catch (t: Throwable) {
                Log.w(TAG, "riconoscimento vocale non partito", t)
                fine.countDown()
            }
        }
        // la durata del vocale, più venti secondi
        fine.await(voce.size / 32 + 20_000L, java.util.concurrent.TimeUnit.MILLISECONDS)
        h.post { runCatching { sr?.destroy() } }
        // Closing the read end also ends the writer if it is still blocked.
        runCatching { canale[0].close() }
        val esito = riscontro.toString().trim()
        Log.i(TAG, "trascrizione: ${if (remoto) "Google" else "a bordo"}: ${esito.ifEmpty { "nessuna risposta" }}")
        // Late results can still arrive during this pause before the text is read.
        Thread.sleep(300) // un attimo per gli ultimi risultati
        synchronized(risRilevata) { return risRilevata.toString() }
    }

    /**
     * Di ogni risultato si tiene il primo candidato non vuoto e lo si aggiunge a quel che è
     * già arrivato.
     */
    private fun aggiungi(riscontro: StringBuffer, risRilevata: StringBuilder, b: android.os.Bundle?) {
        // Il riscontro racconta la forma di quel che è arrivato: quanti pezzi e quanto lunghi,
        // senza scrivere in chiaro il testo di chi parla.
        val pezzi = b?.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION)
        // Only lengths, or the bundle's keys when there is no list, go to the log.
        riscontro.append("risultato${pezzi?.map { it.length } ?: b?.keySet()} ")
        val migliore = pezzi?.firstOrNull { it.isNotBlank() }?.trim()
        if (migliore != null) synchronized(risRilevata) {
            if (risRilevata.isNotEmpty()) risRilevata.append(' ')
            risRilevata.append(migliore)
        }
    }

    /**
     * Si chiude 900 millisecondi dopo l'ultimo evento, se non ne arrivano altri.
     */
    private fun chiudiFraPoco(h: android.os.Handler, chiudi: Runnable) {
        // Removing the pending close first keeps a single one queued. Each new event pushes the
        // close 900 ms later.
        h.removeCallbacks(chiudi)
        h.postDelayed(chiudi, 900)
    }

    /** L'audio con cui si scrive: PCM 16 bit, 16000 Hz, mono. */
    private fun decodePcm(percorso: String): ByteArray? {
        val ex = android.media.MediaExtractor()
        var codec: android.media.MediaCodec? = null
        return try {
            ex.setDataSource(percorso)
            val trackIdx = (0 until ex.trackCount).firstOrNull { i ->
                ex.getTrackFormat(i).getString(android.media.MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return null
            val fmt = ex.getTrackFormat(trackIdx)
            ex.selectTrack(trackIdx)
            codec = android.media.MediaCodec.createDecoderByType(fmt.getString(android.media.MediaFormat.KEY_MIME)!!)
            codec.configure(fmt, null, null, 0)
            codec.start()

            val out = java.io.ByteArrayOutputStream()
            val info = android.media.MediaCodec.BufferInfo()
            var inFine = false
            var sr = fmt.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE)
            var canali = fmt.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT)
            var stallo = 0

            while (true) {
                if (!inFine) {
                    val i = codec.dequeueInputBuffer(10_000)
                    if (i >= 0) {
                        val buf = codec.getInputBuffer(i)!!
                        val letti = ex.readSampleData(buf, 0)
                        // sampleTime is in microseconds, so dividing by 1000 gives ms. Past
                        // MASSIMO_MS, end of stream is queued, and the remaining samples are never
                        // read.
                        if (letti < 0 || ex.sampleTime / 1000 > MASSIMO_MS) {
                            codec.queueInputBuffer(i, 0, 0, 0, android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inFine = true
                        } else {
                            codec.queueInputBuffer(i, 0, letti, ex.sampleTime, 0)
                            ex.advance()
                        }
                    }
                }
                when (val o = codec.dequeueOutputBuffer(info, 10_000)) {
                    // The decoder's output format can differ from the track format, so rate and
                    // channels are taken from here for resampling.
                    android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        sr = codec.outputFormat.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE)
                        canali = codec.outputFormat.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT)
                    }
                    else -> if (o >= 0) {
                        val bytes = ByteArray(info.size)
                        codec.getOutputBuffer(o)!!.run { position(info.offset); get(bytes) }
                        out.write(bytes)
                        codec.releaseOutputBuffer(o, false)
                        if (info.flags and android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                        stallo = 0
                    } else if (inFine && ++stallo > 300) break // il decodificatore si è fermato
                }
            }
            resampleTo16000(out.toByteArray(), sr, canali.coerceAtLeast(1))
        } catch (e: Exception) {
            Log.w(TAG, "vocale non letto per la trascrizione", e); null
        } finally {
            runCatching { codec?.stop() }; runCatching { codec?.release() }
            runCatching { ex.release() }
        }
    }

    /** Porta il PCM a 16000 Hz mono, con interpolazione lineare fra i campioni. */
    private fun resampleTo16000(pcm: ByteArray, sr: Int, canali: Int): ByteArray {
        val corti = java.nio.ByteBuffer.wrap(pcm).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val frames = corti.remaining() / canali
        if (frames == 0 || sr <= 0) return ByteArray(0)
        // Channels are averaged into one. Interleaved stereo L,R becomes (L+R)/2.
        val mono = ShortArray(frames) { f ->
            var somma = 0; for (c in 0 until canali) somma += corti.get(f * canali + c)
            (somma / canali).toShort()
        }
        // The multiplication is done in Long so long audio does not overflow Int. For example,
        // 48000 frames at 48000 Hz give 16000 samples.
        val nuovi = (frames.toLong() * 16000 / sr).toInt()
        val r = java.nio.ByteBuffer.allocate(nuovi * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until nuovi) {
            // Each output sample reads the source at i × sr / 16000 and interpolates between two
            // neighbours. The last index is clamped to stay inside the array.
            val src = i.toDouble() * sr / 16000
            val a = src.toInt().coerceAtMost(frames - 1)
            val b = (a + 1).coerceAtMost(frames - 1)
            val f = src - a
            r.putShort((mono[a] * (1 - f) + mono[b] * f).toInt().toShort())
        }
        return r.array()
    }

    private const val TAG = "FroWay"
}
