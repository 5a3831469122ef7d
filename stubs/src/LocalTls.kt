// Stand-in for the tenant's server (not the real one): TLS for its names on this machine.
package live.agentjack.noqueueeats.driver.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.Security
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import mockwebserver3.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object LocalTls {
    private const val PASSWORD = "changeit"

    /**
     * One certificate for tenant.example, downloads.example and localhost, kept under target/tls/
     * so every class loader (and every run) uses the same one, and trusted through the JVM's
     * trust store properties. Returns the server's side.
     */
    fun install(): HandshakeCertificates = synchronized(System.getProperties()) {
        val dir = File("target/tls").apply { mkdirs() }
        val pem = File(dir, "local.pem")
        val trustStore = File(dir, "truststore.p12")
        if (!pem.exists() || !trustStore.exists()) {
            val held = HeldCertificate.Builder()
                .commonName("tenant.example")
                .addSubjectAlternativeName("tenant.example")
                .addSubjectAlternativeName("downloads.example")
                .addSubjectAlternativeName("localhost")
                .duration(3650, TimeUnit.DAYS)
                .build()
            pem.writeText(held.certificatePem() + held.privateKeyPkcs8Pem())
            val keyStore = KeyStore.getInstance("PKCS12", "SUN").apply {
                load(null, null)
                setCertificateEntry("local", held.certificate)
            }
            trustStore.outputStream().use { keyStore.store(it, PASSWORD.toCharArray()) }
        }
        // JSSE reads its curves once, from the first provider; Robolectric puts Conscrypt there, and it refuses some.
        val conscrypt = Security.getProviders().indexOfFirst { it.name == "Conscrypt" }
        val provider = Security.getProviders().getOrNull(conscrypt)?.also { Security.removeProvider(it.name) }
        try {
            SSLContext.getInstance("TLS", "SunJSSE").apply { init(null, null, null) }.createSSLEngine()
        } finally {
            provider?.let { Security.insertProviderAt(it, conscrypt + 1) }
        }
        val held = HeldCertificate.decode(pem.readText())
        System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        HandshakeCertificates.Builder().heldCertificate(held).build()
    }
}

/** Serves over TLS on 127.0.0.1:443, where the hosts file sends both names. */
fun MockWebServer.startLocal() {
    useHttps(LocalTls.install().sslSocketFactory())
    start(InetAddress.getByName("127.0.0.1"), 443)
}
