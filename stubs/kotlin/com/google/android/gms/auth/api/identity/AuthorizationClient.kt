// STAND-IN: see Identity.kt; the interface with the two calls BackupActivity makes: before and after
// Google's consent screen.
package com.google.android.gms.auth.api.identity

import android.content.Intent
import com.google.android.gms.tasks.Task

interface AuthorizationClient {
    fun authorize(richiesta: AuthorizationRequest): Task<AuthorizationResult>
    fun getAuthorizationResultFromIntent(dati: Intent?): AuthorizationResult
}
