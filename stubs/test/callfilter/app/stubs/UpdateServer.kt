// Stand-in for the app's update and licence server, which can't be had: HTTPS on 127.0.0.1 with a
// certificate for the app's host names, made at start and trusted by this JVM. It serves the files
// of a folder and refuses every licence request.
package callfilter.app.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore

class UpdateServer(private val folder: File, port: Int = 61980) : Closeable {

    private val server = MockWebServer()

    init {
        val certificate = HeldCertificate.Builder()
            .addSubjectAlternativeName("main-host.example")
            .addSubjectAlternativeName("primary-host.example")
            .addSubjectAlternativeName("secondary-host.example")
            .addSubjectAlternativeName("backup-host.example")
            .build()
        trust(certificate)
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build()
            .sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val name = request.requestUrl!!.encodedPath.removePrefix("/")
                val file = File(folder, name)
                return when {
                    name == "licence" -> MockResponse().setResponseCode(403)
                    name.isEmpty() || !file.isFile -> MockResponse().setResponseCode(404)
                    request.method == "HEAD" -> MockResponse().setHeader("Content-Length", file.length())
                    else -> MockResponse().setBody(Buffer().write(file.readBytes()))
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    private fun trust(certificate: HeldCertificate) {
        val store = KeyStore.getInstance("PKCS12")
        store.load(null, null)
        store.setCertificateEntry("update-server", certificate.certificate)
        val file = File.createTempFile("update-server", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    override fun close() = server.shutdown()

}
