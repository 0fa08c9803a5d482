package eu.taldevo.chat

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import org.json.JSONObject
import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * La chiave di questo telefono: una coppia EC P-256. Da Android 12 sta nel
 * chip (AndroidKeyStore, accordo ECDH); prima la custodisce l'app nella sua
 * cartella. Le buste: ECDH fra le due chiavi, SHA-256, AES-GCM; in base64.
 */
object ChiaviDispositivo {

    private const val ALIAS = "froway_dispositivo"
    private const val PREF = "froway_dispositivo"

    /** Da Android 12 il chip sa fare l'accordo di chiave. */
    fun nelChip(): Boolean = Build.VERSION.SDK_INT >= 31

    /** Crea la coppia se manca. Vero quando c'è. */
    @Synchronized
    fun assicura(): Boolean = runCatching {
        if (carica() != null) return@runCatching true
        if (nelChip()) {
            val g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            g.initialize(KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_AGREE_KEY)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1")).build())
            g.generateKeyPair()
        } else {
            val p = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            val f = fuoriChip() ?: return@runCatching false
            f.writeText(JSONObject().put("s", p.private.encoded.b64()).put("p", p.public.encoded.b64()).toString())
        }
        true
    }.getOrDefault(false)

    fun esiste(): Boolean = runCatching { carica() != null }.getOrDefault(false)

    /** La propria chiave pubblica (X.509, base64). */
    fun pubblica(): String? = runCatching { carica()?.second?.encoded?.b64() }.getOrNull()

    /** L'id di questo telefono: nasce una volta e resta. */
    @Synchronized
    fun id(ctx: Context): String {
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        p.getString("id", null)?.let { return it }
        return UUID.randomUUID().toString().also { p.edit().putString("id", it).commit() }
    }

    /** L'impronta di una chiave pubblica: 16 byte di SHA-256, a gruppi di quattro. */
    fun impronta(pubblica: String): String =
        MessageDigest.getInstance("SHA-256").digest(pubblica.toByteArray()).take(16)
            .joinToString("") { "%02X".format(it) }.chunked(4).joinToString(" ")

    /** Chiude [testo] per il telefono di [pubblicaDestinatario]; null se non riesce. */
    fun chiudi(testo: String, pubblicaDestinatario: String): String? = runCatching {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        c.init(Cipher.ENCRYPT_MODE, segreto(pubblicaDestinatario), GCMParameterSpec(128, iv))
        (iv + c.doFinal(testo.toByteArray(Charsets.UTF_8))).b64()
    }.getOrNull()

    /** Apre una busta di [pubblicaMittente]; null se non è per questa chiave. */
    fun apri(busta: String, pubblicaMittente: String): String? = runCatching {
        val b = Base64.getDecoder().decode(busta)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, segreto(pubblicaMittente), GCMParameterSpec(128, b, 0, 12))
        String(c.doFinal(b, 12, b.size - 12), Charsets.UTF_8)
    }.getOrNull()

    /** Registra la chiave di questo telefono sullo spazio SoWay, con [chiama]. */
    fun pubblicaSulTenant(ctx: Context, nome: String, chiama: (String, JSONObject) -> String): Result<JSONObject> =
        runCatching {
            val pub = pubblica() ?: error("chiave del telefono assente")
            JSONObject(chiama("chat_dispositivo_registra", JSONObject()
                .put("device_id", id(ctx)).put("nome", nome.take(60))
                .put("chiave_pubblica", pub).put("impronta", impronta(pub))))
        }

    // La chiave AES della busta: ECDH con la mia segreta, poi SHA-256.
    private fun segreto(suaPubblica: String): SecretKeySpec {
        val (mia, _) = carica() ?: error("chiave del telefono assente")
        val sua = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(suaPubblica)))
        val a = if (nelChip()) KeyAgreement.getInstance("ECDH", "AndroidKeyStore") else KeyAgreement.getInstance("ECDH")
        a.init(mia)
        a.doPhase(sua, true)
        return SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(a.generateSecret()), "AES")
    }

    private fun carica(): Pair<PrivateKey, PublicKey>? {
        if (nelChip()) {
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val s = ks.getKey(ALIAS, null) as? PrivateKey ?: return null
            return s to (ks.getCertificate(ALIAS)?.publicKey ?: return null)
        }
        val j = fuoriChip()?.takeIf { it.exists() }?.let { JSONObject(it.readText()) } ?: return null
        val f = KeyFactory.getInstance("EC")
        return f.generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(j.getString("s")))) to
            f.generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(j.getString("p"))))
    }

    // Prima di Android 12: un file nella cartella dell'app, fuori dai backup.
    private fun fuoriChip(): File? = runCatching {
        val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
        File(app.noBackupFilesDir, "chiave_dispositivo.json")
    }.getOrNull()

    private fun ByteArray.b64(): String = Base64.getEncoder().encodeToString(this)
}
