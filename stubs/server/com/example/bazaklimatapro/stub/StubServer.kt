// Stand-in for the shop's servers: the entry point that starts it and the few controls tests use.
package com.example.bazaklimatapro.stub

import java.io.File
import java.io.FileOutputStream
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.security.KeyStore
import javax.management.ObjectName
import javax.management.StandardMBean
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/** Controls of the one running server; JDK types only, so any class loader can call them. */
interface StubControlMBean {
    fun call(op: String, arg: Any?): Any?
}

/**
 * The stand-in for shop.example, portal.example, prices-portal.example and service.example,
 * served over HTTPS on 127.0.0.1:443 (the address of stubs/hosts) from the seed data in `stubs/data`.
 *
 * [start] runs it once per JVM (later calls, from any thread or Robolectric sandbox, do nothing)
 * and writes the trust store named by `javax.net.ssl.trustStore` before it returns, so clients
 * made after [start] trust it. The names resolve through `-Djdk.net.hosts.file=stubs/hosts`.
 *
 * Test controls: [reset] reloads the seed state and clears the settings below; [setDown] drops
 * every connection while true; [failChunkOnce] drops the next chunk upload with that index,
 * without storing it; [setVersion] serves that text as version.txt until [reset];
 * [setPartnerInfoError] makes `partner_info.php` answer `{"error":true}` while true;
 * [setPriceListPage] makes `list.php` answer a sign-in page (HTML, status 200) while true.
 * Read-only views: [messages], [file], [pushTokens], [openSockets].
 */
object StubServer {
    data class Message(val id: Int, val fromUid: Int, val body: String, val attachments: List<Int>)
    data class StoredFile(val name: String, val type: String, val bytes: ByteArray)

    private val name = ObjectName("com.example.bazaklimatapro.stub:type=StubServer")

    fun start() {
        val beans = ManagementFactory.getPlatformMBeanServer()
        synchronized(beans) {
            if (!beans.isRegistered(name)) {
                beans.registerMBean(StandardMBean(boot(), StubControlMBean::class.java), name)
            }
        }
    }

    fun reset() { call("reset", null) }
    fun setDown(down: Boolean) { call("down", down) }
    fun failChunkOnce(index: Int) { call("failChunk", index) }
    fun setVersion(version: String) { call("version", version) }
    fun setPartnerInfoError(on: Boolean) { call("partnerInfoError", on) }
    fun setPriceListPage(on: Boolean) { call("priceListPage", on) }

    /** Messages stored in a room, oldest first. */
    fun messages(roomId: Int): List<Message> = (call("messages", roomId) as List<*>).map {
        val m = it as Map<*, *>
        Message(m["id"] as Int, m["fromUid"] as Int, m["body"] as String, (m["attachments"] as List<*>).map { a -> a as Int })
    }

    /** An uploaded (or joined) file by its id, or null. */
    fun file(fileId: Int): StoredFile? = (call("file", fileId) as Map<*, *>?)?.let {
        StoredFile(it["name"] as String, it["type"] as String, it["bytes"] as ByteArray)
    }

    /** Push tokens stored for a user, in the order they came. */
    fun pushTokens(uid: Int): List<String> = (call("pushTokens", uid) as List<*>).map { it as String }

    /** How many signaling sockets the user has open. */
    fun openSockets(uid: Int): Int = call("openSockets", uid) as Int

    private fun call(op: String, arg: Any?): Any? {
        start()
        return ManagementFactory.getPlatformMBeanServer().invoke(
            name, "call", arrayOf(op, arg), arrayOf(String::class.java.name, Any::class.java.name)
        )
    }

    private fun boot(): StubControlMBean {
        val root = projectDir()
        val cert = HeldCertificate.Builder()
            .commonName("shop.example")
            .apply { HOSTS.forEach { addSubjectAlternativeName(it) } }
            .build()
        writeTrustStore(root, cert)
        val stub = StubHost(File(root, "stubs/data"))
        val server = MockWebServer()
        server.protocolNegotiationEnabled = false // HTTP/1.1 only, like the WebSocket upgrade
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        server.dispatcher = stub.dispatcher(server)
        // The address stubs/hosts gives the names (127.0.0.1).
        val address = InetAddress.getByName(HOSTS[0])
        server.start(address, 443)
        println("[stub] serving ${HOSTS.joinToString(" ")} on ${address.hostAddress}:443, data ${stub.dataDir}")
        return stub
    }

    private val HOSTS = listOf("shop.example", "portal.example", "prices-portal.example", "service.example", "localhost")

    /** Writes the certificate as the JVM's trust store (path, password and type from javax.net.ssl.*). */
    private fun writeTrustStore(root: File, cert: HeldCertificate) {
        mapOf(
            "javax.net.ssl.trustStore" to File(root, "target/stub-server/truststore.p12").path,
            "javax.net.ssl.trustStorePassword" to "changeit",
            "javax.net.ssl.trustStoreType" to "PKCS12",
        ).forEach { (key, value) -> if (System.getProperty(key).isNullOrBlank()) System.setProperty(key, value) }
        val file = File(System.getProperty("javax.net.ssl.trustStore")).absoluteFile
        file.parentFile.mkdirs()
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        store.setCertificateEntry("stub-server", cert.certificate)
        FileOutputStream(file).use { store.store(it, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()) }
    }

    /** The project root: `user.dir` or the nearest parent of it that holds `stubs/data`. */
    private fun projectDir(): File {
        var dir: File? = File(System.getProperty("user.dir") ?: ".").absoluteFile
        while (dir != null) {
            if (File(dir, "stubs/data").isDirectory) return dir
            dir = dir.parentFile
        }
        error("stubs/data not found from ${System.getProperty("user.dir")}")
    }
}
