/*
 * Completes the MetaMask link: MetaMask.ritorno accepts the incoming link only if its nonce
 * matches the stored one, is under an hour old and carries a valid address, which it then saves; a
 * toast reports the result, then CasaActivity reopens.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

// ════════════════════════════════════════════════════════════════════
// RITORNO DA METAMASK — l'indirizzo arriva dal link, si salva e si va.
// ════════════════════════════════════════════════════════════════════

class MetaMaskActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ok = MetaMask.ritorno(this, intent?.data)
        Lingua.toast(this,
            if (ok) "MetaMask collegato."
            else "Collegamento non valido: riprova da FroWay con «Collega MetaMask».",
            Toast.LENGTH_LONG).show()
        // CLEAR_TOP with SINGLE_TOP closes whatever sits above an existing CasaActivity and
        // delivers this intent to it instead of stacking a second copy.
        startActivity(Intent(this, CasaActivity::class.java)
            .putExtra("apri_wallet", true)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }
}
