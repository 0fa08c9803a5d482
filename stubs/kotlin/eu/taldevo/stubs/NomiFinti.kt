// STAND-IN: Android's default HostnameVerifier (HttpsURLConnection.getDefaultHostnameVerifier()),
// which checks the host against the certificate's names. The JDK's default refuses every name it is
// asked about, so Porta (webtunnel) and Cipolla.prendi would never trust a site. A run calls
// NomiFinti.installa() once; the check accepts a DNS or IP name of the peer certificate.
package eu.taldevo.stubs

import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection

object NomiFinti {
    fun installa() = HttpsURLConnection.setDefaultHostnameVerifier { host, sessione ->
        runCatching {
            (sessione.peerCertificates[0] as X509Certificate).subjectAlternativeNames.orEmpty()
                .any { (it[1] as? String).equals(host, ignoreCase = true) }
        }.getOrDefault(false)
    }
}
