// STAND-IN: androidx.credentials.CredentialManager (Credential Manager), with only what
// `eu.taldevo.accesso.Google` calls: `create` and `getCredential`. The answer comes from
// [eu.taldevo.stubs.GoogleFinto]; the library's other classes (requests, credentials, exceptions) are the real ones.
package androidx.credentials

import android.content.Context
import eu.taldevo.stubs.GoogleFinto

interface CredentialManager {
    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse

    companion object {
        @JvmStatic
        fun create(context: Context): CredentialManager = object : CredentialManager {
            override suspend fun getCredential(context: Context, request: GetCredentialRequest) = GoogleFinto.scegli(request)
        }
    }
}
