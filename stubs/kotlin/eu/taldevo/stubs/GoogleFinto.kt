// STAND-IN: Google sign-in on the phone (the account chooser behind Credential Manager) and Google's
// check of an ID token on the servers. The run picks the account with [GoogleFinto.scelta]
// (null: the user closes the chooser). Each sign-in issues a new ID token; the servers' stand-ins ask
// [GoogleFinto.chi] who it belongs to. Used by the `androidx.credentials.CredentialManager` stand-in.
package eu.taldevo.stubs

import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object GoogleFinto {
    /** The account (email, name) the user picks at the next sign-in; null closes the chooser. */
    @Volatile var scelta: Pair<String, String>? = null

    private val emessi = ConcurrentHashMap<String, Pair<String, String>>()
    /** Accounts that have already signed in to the app. */
    private val autorizzati = ConcurrentHashMap.newKeySet<String>()

    /** Who an ID token belongs to (email, name), or null if Google never issued it. */
    fun chi(idToken: String): Pair<String, String>? = emessi[idToken]

    fun scegli(richiesta: GetCredentialRequest): GetCredentialResponse {
        val opzione = richiesta.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
            ?: throw NoCredentialException("Nessuna opzione Google nella richiesta.")
        val (email, nome) = scelta ?: throw GetCredentialCancellationException("L'utente ha chiuso la scelta.")
        if (opzione.filterByAuthorizedAccounts && email !in autorizzati)
            throw NoCredentialException("Nessun account Google ha già autorizzato l'app.")
        autorizzati += email
        val token = "gid." + UUID.randomUUID()
        emessi[token] = email to nome
        return GetCredentialResponse(GoogleIdTokenCredential.Builder().setId(email).setDisplayName(nome).setIdToken(token).build())
    }
}
