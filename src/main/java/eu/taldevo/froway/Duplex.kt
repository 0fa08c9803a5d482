package eu.taldevo.froway

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Coordina il lavoro di ogni conversazione, identificata da una chiave.
 *
 * Il lavoro di una conversazione non parte quando la chiami, ma dopo una
 * finestra di [FINESTRA] millisecondi dall'ultima entrata. Più entrate nella
 * finestra valgono un lavoro solo: l'ultima rimanda la partenza e il turno
 * diventa suo.
 *
 * Per ogni chiave gira un solo lavoro alla volta. Se durante il lavoro arriva
 * una nuova entrata, alla sua chiusura il lavoro riparte per il turno più
 * recente. Chiavi diverse lavorano in modo indipendente.
 */
object Duplex {
    private const val TAG = "FroWay"

    /** La finestra di default, in millisecondi. */
    @Volatile var FINESTRA: Long = 900L

    private class Stato {
        var turno = 0
        var fatto = 0
        var alLavoro = false
        var lavoro: ((Int, () -> Boolean) -> Unit)? = null
        var partenza: ScheduledFuture<*>? = null
    }

    private val stati = ConcurrentHashMap<String, Stato>()
    private val orologio: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "froway-duplex").apply { isDaemon = true }
    }

    /**
     * Entra un evento e tocca alla porta il suo lavoro.
     *
     * Il lavoro si farà da solo una volta trascorsa la finestra, salvo che nel
     * frattempo non arrivi un altro evento che lo rimandi. `obsoleto` va
     * controllato quanto spesso fa senso: se una nuova entrata è arrivata nel
     * frattempo, il lavoro deve fermarsi da sé — è a quella che s'è data la
     * precedenza.
     */
    fun bussa(chiave: String, lavoro: (turno: Int, obsoleto: () -> Boolean) -> Unit) {
        val stato = stati.getOrPut(chiave) { Stato() }
        synchronized(stato) {
            stato.turno += 1
            stato.lavoro = lavoro
            stato.partenza?.cancel(false)
            // Each entry cancels the pending start and schedules a new one, so only the last
            // entry's lavoro runs. cancel(false) does not stop a parti already running, and its
            // checks under the lock cover that case.
            stato.partenza = orologio.schedule({ parti(chiave) }, FINESTRA, TimeUnit.MILLISECONDS)
        }
    }

    private fun parti(chiave: String) {
        val stato = stati[chiave] ?: return
        val lavori: Pair<(Int, () -> Boolean) -> Unit, Int>
        synchronized(stato) {
            // A start that fires while work is running is dropped, and the finally block restarts
            // it instead. Equal turno and fatto means this turn is already done.
            if (stato.alLavoro || stato.fatto == stato.turno) return
            val l = stato.lavoro ?: return
            stato.alLavoro = true
            lavori = l to stato.turno
        }
        val (lavoro, turnoCorrente) = lavori
        // Work runs on its own thread so a long job cannot delay the clock thread's scheduled
        // starts.
        Thread({
            try {
                // obsoleto turns true once bussa bumps turno: work on turn 3 sees it after a
                // fourth entry.
                lavoro(turnoCorrente) { synchronized(stato) { stato.turno != turnoCorrente } }
            } catch (t: Throwable) {
                Log.w(TAG, "duplex: il lavoro di una conversazione si e' fermato", t)
            } finally {
                val nuovo: Boolean
                synchronized(stato) {
                    stato.alLavoro = false
                    // fatto advances only if no entry arrived meanwhile, so the restart below
                    // still finds pending work.
                    if (stato.turno == turnoCorrente) stato.fatto = turnoCorrente
                    nuovo = stato.turno != turnoCorrente
                }
                // Un'entrata arrivata durante il lavoro fa ripartire la conversazione.
                if (nuovo) orologio.execute { parti(chiave) }
            }
        }, "froway-duplex-lavoro").apply { isDaemon = true }.start()
    }

    /** È in corso un lavoro, o c'è una partenza in attesa? */
    fun occupato(chiave: String): Boolean {
        val stato = stati[chiave] ?: return false
        synchronized(stato) {
            if (stato.alLavoro) return true
            val partenza = stato.partenza ?: return false
            return !partenza.isDone
        }
    }

    /** Quante entrate ha visto questa conversazione. */
    fun turno(chiave: String): Int {
        val stato = stati[chiave] ?: return 0
        synchronized(stato) { return stato.turno }
    }
}
