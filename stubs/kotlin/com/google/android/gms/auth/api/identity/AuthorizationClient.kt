// STAND-IN: see Identity.kt; the interface with the one call BackupActivity makes before any resolution.
package com.google.android.gms.auth.api.identity

import com.google.android.gms.tasks.Task

interface AuthorizationClient {
    fun authorize(richiesta: AuthorizationRequest): Task<AuthorizationResult>
}
