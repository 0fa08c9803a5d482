// STAND-IN: Google Identity's authorization (play-services-auth), which needs Google Play services
// on a phone. The Google account the run picked (eu.taldevo.stubs.GoogleFinto.scelta) has already
// granted what is asked: `authorize` hands out an access token for the requested scopes from the
// Drive stand-in; with no account picked, the user has closed Google's screen. Only what
// BackupActivity calls.
package com.google.android.gms.auth.api.identity

import android.app.Activity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import eu.taldevo.stubs.DriveFinto
import eu.taldevo.stubs.GoogleFinto

object Identity {
    @JvmStatic
    fun getAuthorizationClient(a: Activity): AuthorizationClient = object : AuthorizationClient {
        override fun authorize(richiesta: AuthorizationRequest): Task<AuthorizationResult> {
            val (email, _) = GoogleFinto.scelta ?: return Tasks.forException(ApiException(Status.RESULT_CANCELED))
            val ambiti = richiesta.requestedScopes.map { it.scopeUri }
            return Tasks.forResult(AuthorizationResult(null, DriveFinto.token(email, ambiti), null, ambiti, null, null))
        }
    }
}
