package eu.taldevo.froway

import android.content.Intent
import android.os.Bundle

/**
 * La conversazione nella bolla: la stessa di [ConversazioneActivity],
 * in una finestra. Tiene nota di quale bolla è aperta e se è in vista.
 */
class ConversazioneBollaActivity : ConversazioneActivity() {

  override val inFinestra: Boolean get() = true

  override fun onCreate(s: Bundle?) {
    super.onCreate(s)
    // The most recently created bubble replaces any earlier one here.
    aperta = this
  }

  /** Un intento per un'altra persona ricarica la bolla su quella. */
  override fun onNewIntent(intento: Intent) {
    super.onNewIntent(intento)
    // The same person keeps the current screen; a different or missing one rebuilds it.
    if (intento.getStringExtra("persona") != intent.getStringExtra("persona")) {
      // Set before recreate so the new instance reads the new person.
      setIntent(intento)
      recreate()
    }
  }

  override fun onResume() {
    super.onResume()
    inVista = true
    intent.getStringExtra("persona")?.let { Bolla.mostrata(this, it) }
  }

  override fun onPause() {
    super.onPause()
    inVista = false
  }

  override fun onDestroy() {
    // Cleared only if no newer bubble has already taken the slot.
    if (aperta === this) aperta = null
    super.onDestroy()
  }

  companion object {
    /** La bolla aperta adesso, se c'è. */
    @Volatile var aperta: ConversazioneBollaActivity? = null

    /** La finestrella è davanti agli occhi adesso? */
    @Volatile var inVista = false
  }
}
