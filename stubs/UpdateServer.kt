// STAND-IN for the two servers that the update check asks (the project site's version file and
// GitHub's release API); this machine cannot reach them. A small HTTPS server on 127.0.0.1:443
// that serves each request path as a file below [dir] (404 when there is none). stubs/hosts points
// both host names at it and stubs/update.p12 holds its certificate (pom.xml: surefire's argLine).
package de.jalravio.ladeleistung

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.Security
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class UpdateServer(private val dir: File) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val pass = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/update.p12").inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        // Robolectric puts Conscrypt first, and the JDK's own TLS engine then fails to start.
        val conscrypt = Security.getProvider("Conscrypt")
        val tls = if (conscrypt != null) SSLContext.getInstance("TLS", conscrypt) else SSLContext.getInstance("TLS")
        tls.init(kmf.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { ex ->
            val f = File(dir, ex.requestURI.path)
            val body = if (f.isFile) f.readBytes() else null
            // A missing file gives a 404 with an empty body here, whereas GitHub's API sends its
            // 404 with a JSON body that carries a message.
            ex.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
