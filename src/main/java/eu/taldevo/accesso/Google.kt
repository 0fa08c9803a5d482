package eu.taldevo.accesso

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

/**
 * Accesso con Google (Credential Manager): chi è l'utente e l'ID token che
 * SoWay e WordPress verificano.
 */
class Google(a: Activity) {

    private val gestore = CredentialManager.create(a)

    /** [filtro]: solo gli account Google che hanno già autorizzato l'app. */
    suspend fun entra(a: Activity, filtro: Boolean): Esito {
        val opzione = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(filtro)
            .setServerClientId(Config.clienteGoogle)
            .build()
        return try {
            val c = gestore.getCredential(a, GetCredentialRequest.Builder().addCredentialOption(opzione).build()).credential
            if (c !is CustomCredential || c.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)
                return Esito.Fallito("Google non ha dato un account.")
            val g = GoogleIdTokenCredential.createFrom(c.data)
            Esito.Riuscito(Identita(g.id, g.displayName ?: g.id.substringBefore('@'), g.idToken))
        } catch (e: GetCredentialCancellationException) {
            Esito.Annullato
        } catch (e: GetCredentialException) {
            Esito.Fallito(e.errorMessage?.toString() ?: "Accesso con Google non riuscito.")
        } catch (e: GoogleIdTokenParsingException) {
            Esito.Fallito("Google ha risposto in un modo che non capisco.")
        }
    }

    sealed class Esito {
        object Annullato : Esito()
        class Fallito(val messaggio: String) : Esito()
        class Riuscito(val identita: Identita) : Esito()
    }

    class Identita(val email: String, val nome: String, val idToken: String)
}
