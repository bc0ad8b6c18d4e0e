// Stand-in for the analytics collector server (a remote service, not reachable here): a small HTTP
// server on loopback that serves the two POSTs of CollectorService, decodes what arrives, keeps
// it, and answers 200.
package collector

import com.google.common.io.BaseEncoding
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class CollectorServer private constructor(private val server: HttpServer) : AutoCloseable {
    /** One decoded request: "store" (a batch of events) or "batch/collect" (a job report), and its JSON. */
    data class Received(val kind: String, val appId: String, val json: String)

    val received = CopyOnWriteArrayList<Received>()

    val port: Int
        get() = server.address.port

    /** The base URL to give the client: this server, on loopback. */
    val baseUrl: String
        get() = "http://127.0.0.1:$port/v1/"

    private fun handle(exchange: HttpExchange) {
        val segments = exchange.requestURI.path.split('/')
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val decoded = runCatching {
            when {
                segments.takeLast(2) == listOf("batch", "collect") ->
                    Received("batch/collect", "", collected(exchange.requestHeaders.getFirst("x-content"), body))
                segments.last() == "store" -> {
                    val appId = segments[segments.size - 2]
                    val payload = JsonParser.parseString(body).asJsonObject["payload"].asString
                    Received("store", appId, decrypt(appId, exchange.requestHeaders.getFirst("x-gg-log-nonce"), payload))
                }
                else -> null
            }
        }.getOrNull()
        decoded?.let { received += it }
        exchange.sendResponseHeaders(if (decoded == null) 400 else 200, -1)
        exchange.close()
    }

    // AES-GCM, keyed by the MD5 of the app id, with the IV of the nonce header; both hex.
    private fun decrypt(appId: String, ivHex: String, payloadHex: String): String {
        val hex = BaseEncoding.base16().lowerCase()
        val key = SecretKeySpec(MessageDigest.getInstance("MD5").digest(appId.toByteArray()), "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, hex.decode(ivHex)))
        return cipher.doFinal(hex.decode(payloadHex)).toString(Charsets.UTF_8)
    }

    // The header carries the JSON gzipped then Base64; the body, Base64 twice. Both must agree.
    private fun collected(header: String, body: String): String {
        val fromHeader = GZIPInputStream(Base64.getDecoder().decode(header).inputStream()).readBytes().toString(Charsets.UTF_8)
        val fromBody = Base64.getDecoder().decode(Base64.getDecoder().decode(body.trim())).toString(Charsets.UTF_8)
        check(fromHeader == fromBody) { "x-content and body disagree" }
        return fromHeader
    }

    override fun close() = server.stop(0)

    companion object {
        /** Starts on a free port of loopback. */
        fun start(): CollectorServer {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            return CollectorServer(server).also {
                server.createContext("/") { exchange -> it.handle(exchange) }
                server.start()
            }
        }
    }
}
