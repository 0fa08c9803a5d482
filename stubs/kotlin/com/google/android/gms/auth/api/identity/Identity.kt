// STAND-IN: Google Identity's authorization (play-services-auth), which needs Google Play services
// on a phone. The first time the Google account the run picked (eu.taldevo.stubs.GoogleFinto.scelta)
// is asked for a scope, `authorize` answers with Google's consent screen to open (a PendingIntent
// holding the account and the scopes); the screen gives that intent back as its result when the user
// agrees, and `getAuthorizationResultFromIntent` records the consent and hands out an access token
// from the Drive stand-in, as `authorize` does from then on. With no account picked, or no intent
// back, the user has closed Google's screen. Only what BackupActivity calls.
package com.google.android.gms.auth.api.identity

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import eu.taldevo.stubs.DriveFinto
import eu.taldevo.stubs.GoogleFinto
import java.util.concurrent.ConcurrentHashMap

object Identity {
    /** The consent screen's action, and its extras. */
    const val CONSENSO = "com.google.android.gms.auth.CONSENSO"
    private const val ACCOUNT = "account"
    private const val AMBITI = "ambiti"

    /** "account|scope" for every scope an account has agreed to. */
    private val consensi = ConcurrentHashMap.newKeySet<String>()

    private fun risultato(email: String, ambiti: List<String>): AuthorizationResult {
        ambiti.forEach { consensi += "$email|$it" }
        return AuthorizationResult(null, DriveFinto.token(email, ambiti), null, ambiti, null, null)
    }

    @JvmStatic
    fun getAuthorizationClient(a: Activity): AuthorizationClient = object : AuthorizationClient {
        override fun authorize(richiesta: AuthorizationRequest): Task<AuthorizationResult> {
            val (email, _) = GoogleFinto.scelta ?: return Tasks.forException(ApiException(Status.RESULT_CANCELED))
            val ambiti = richiesta.requestedScopes.map { it.scopeUri }
            if (ambiti.all { "$email|$it" in consensi }) return Tasks.forResult(risultato(email, ambiti))
            val schermata = Intent(CONSENSO).putExtra(ACCOUNT, email).putStringArrayListExtra(AMBITI, ArrayList(ambiti))
            return Tasks.forResult(AuthorizationResult(null, null, null, emptyList(), null,
                PendingIntent.getActivity(a, 0, schermata, PendingIntent.FLAG_IMMUTABLE)))
        }

        override fun getAuthorizationResultFromIntent(dati: Intent?): AuthorizationResult {
            val email = dati?.getStringExtra(ACCOUNT) ?: throw ApiException(Status.RESULT_CANCELED)
            return risultato(email, dati.getStringArrayListExtra(AMBITI).orEmpty())
        }
    }
}
