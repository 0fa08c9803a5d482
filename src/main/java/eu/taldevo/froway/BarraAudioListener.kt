/*
 * Handles a voice note's seek bar: dragging raises the activity's trascino flag and updates the
 * time label, and releasing clears the flag and applies the chosen position.
 */
package eu.taldevo.froway

import android.widget.SeekBar
import android.widget.TextView

import eu.taldevo.chat.PersonaChat

/** Barra di una nota vocale: col dito si sposta la posizione di ascolto. */
class BarraAudioListener(
  private val tempo: TextView,
  private val activity: ConversazioneActivity,
  private val durata: Long,
  private val m: PersonaChat.Messaggio,
) : SeekBar.OnSeekBarChangeListener {
  override fun onProgressChanged(b: SeekBar?, p: Int, byUser: Boolean) {
    if (byUser) tempo.text = activity.minuti(p.toLong()) + " / " + activity.minuti(durata)
  }

  override fun onStartTrackingTouch(b: SeekBar?) {
    activity.trascino = true
  }

  override fun onStopTrackingTouch(b: SeekBar?) {
    activity.trascino = false
    val pos = b?.progress ?: 0
    // Seek the player only when this note is the one playing; otherwise the position is kept per
    // note path in posizioni.
    if (activity.inAscolto == m.percorso) runCatching { activity.lettore?.seekTo(pos) }
    else activity.posizioni[m.percorso] = pos
  }
}
