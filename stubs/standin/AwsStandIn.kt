/*
 * Serves S3 and Cognito Identity calls over HTTPS on a loopback port. handle sends calls with an
 * X-Amz-Target header to cognito and all others to s3. S3 accepts only access keys that
 * GetCredentialsForIdentity recorded in signedIn. Objects are kept in memory in buckets; multipart
 * parts wait in uploads until completed.
 */
package standin

import com.amazonaws.SDKGlobalConfiguration
import com.amazonaws.regions.RegionUtils
import com.amazonaws.regions.Regions
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Stands in for AWS, which can't be had, on this machine (HTTPS, with a certificate keytool makes at
 * start): S3, a small working replacement that stores what the SDK puts (single and multipart
 * uploads) in [buckets]; and Cognito Identity sign-in, a plain stand-in that gives each identity
 * session credentials (GetId, GetCredentialsForIdentity), which S3 then asks for.
 * [pointAwsHere] points the AWS SDK of this JVM here through its own endpoint setting, the regions
 * file (system property com.amazonaws.regions.RegionUtils.fileOverride; unset = AWS), and trusts the
 * certificate.
 */
class AwsStandIn : AutoCloseable {

    /** Stored objects: bucket -> key -> bytes. */
    val buckets = ConcurrentHashMap<String, ConcurrentHashMap<String, ByteArray>>()

    /** Identities signed in, by the access key handed to them. */
    val signedIn = ConcurrentHashMap<String, String>()

    private val uploads = ConcurrentHashMap<String, ConcurrentHashMap<Int, ByteArray>>()
    private val directory = File(System.getProperty("java.io.tmpdir"), "aws-stand-in-${UUID.randomUUID()}")
    private val sslContext = createSslContext()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val host: String get() = "127.0.0.1:${server.address.port}"

    init {
        server.httpsConfigurator = HttpsConfigurator(sslContext)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
    }

    /** Names this server for S3 and Cognito Identity in every region and trusts its certificate. */
    fun pointAwsHere() {
        val endpoints = listOf("s3", "cognito-identity").joinToString("") {
            "<Endpoint><ServiceName>$it</ServiceName><Http>false</Http><Https>true</Https><Hostname>$host</Hostname></Endpoint>"
        }
        val regions = Regions.values().joinToString("") {
            "<Region><Name>${it.getName()}</Name><Domain>amazonaws.com</Domain>$endpoints</Region>"
        }
        val file = File(directory, "regions.xml")
        file.writeText("<XmlFile><Regions>$regions</Regions></XmlFile>")
        System.setProperty(SDKGlobalConfiguration.REGIONS_FILE_OVERRIDE_SYSTEM_PROPERTY, file.path)
        RegionUtils.init()
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
    }

    /** The object stored under [key] in [bucket], or null. */
    fun get(bucket: String, key: String): ByteArray? = buckets[bucket]?.get(key)

    override fun close() {
        server.stop(0)
        directory.deleteRecursively()
    }

    private fun createSslContext(): SSLContext {
        directory.mkdirs()
        val keyStoreFile = File(directory, "stand-in.p12")
        val password = UUID.randomUUID().toString()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
            "-keystore", keyStoreFile.path, "-storepass", password, "-keypass", password
        ).redirectErrorStream(true).start()
        check(process.waitFor() == 0) { process.inputStream.readBytes().toString(Charsets.UTF_8) }
        val keyStore = KeyStore.getInstance("PKCS12")
        keyStoreFile.inputStream().use { keyStore.load(it, password.toCharArray()) }
        val trustStore = KeyStore.getInstance(KeyStore.getDefaultType())
        trustStore.load(null, null)
        trustStore.setCertificateEntry("stand-in", keyStore.getCertificate("stand-in"))
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password.toCharArray())
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trust.init(trustStore)
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
    }

    private fun handle(exchange: HttpExchange) {
        val target = exchange.requestHeaders.getFirst("X-Amz-Target")
        val body = exchange.requestBody.readBytes()
        val (status, answer) = when {
            target != null -> cognito(target.substringAfter('.'), JSONObject(body.toString(Charsets.UTF_8)))
            else -> s3(exchange, body)
        }
        val bytes = answer.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun cognito(action: String, request: JSONObject): Pair<Int, String> = when (action) {
        "GetId" -> 200 to JSONObject()
            .put("IdentityId", "${request.getString("IdentityPoolId").substringBefore(':')}:${UUID.randomUUID()}")
            .toString()
        "GetCredentialsForIdentity" -> {
            val identityId = request.getString("IdentityId")
            val accessKey = "ASIA" + UUID.randomUUID().toString().replace("-", "").take(16).uppercase()
            signedIn[accessKey] = identityId
            val credentials = JSONObject().put("AccessKeyId", accessKey)
                .put("SecretKey", UUID.randomUUID().toString())
                .put("SessionToken", UUID.randomUUID().toString())
                .put("Expiration", System.currentTimeMillis() / 1000 + 3600)
            200 to JSONObject().put("IdentityId", identityId).put("Credentials", credentials).toString()
        }
        else -> 400 to JSONObject().put("__type", "InvalidActionException").put("message", action).toString()
    }

    private fun s3(exchange: HttpExchange, body: ByteArray): Pair<Int, String> {
        val accessKey = exchange.requestHeaders.getFirst("Authorization")?.substringAfter("Credential=")?.substringBefore('/')
        // Only the access key in the Credential field is checked, and the signature is not
        // verified; real S3 rejects a request whose SigV4 signature does not match.
        if (accessKey == null || !signedIn.containsKey(accessKey)) {
            return 403 to s3Error("InvalidAccessKeyId", "The access key is not signed in.")
        }
        val path = exchange.requestURI.path.removePrefix("/")
        // Any bucket name is accepted and created on first write, where real S3 answers
        // NoSuchBucket.
        val bucket = path.substringBefore('/')
        val key = path.substringAfter('/')
        val query = exchange.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        val uploadId = query["uploadId"]
        val content = if (exchange.requestHeaders.getFirst("x-amz-content-sha256")?.startsWith("STREAMING-") == true) {
            decodeChunks(body)
        } else body
        return when {
            exchange.requestMethod == "POST" && query.containsKey("uploads") -> {
                val id = UUID.randomUUID().toString()
                uploads[id] = ConcurrentHashMap()
                200 to "<InitiateMultipartUploadResult><Bucket>$bucket</Bucket><Key>$key</Key>" +
                    "<UploadId>$id</UploadId></InitiateMultipartUploadResult>"
            }
            exchange.requestMethod == "PUT" && uploadId != null -> {
                val parts = uploads[uploadId] ?: return 404 to s3Error("NoSuchUpload", uploadId)
                parts[query.getValue("partNumber").toInt()] = content
                exchange.responseHeaders.add("ETag", "\"${md5(content)}\"")
                200 to ""
            }
            exchange.requestMethod == "POST" && uploadId != null -> {
                val parts = uploads.remove(uploadId) ?: return 404 to s3Error("NoSuchUpload", uploadId)
                val whole = ByteArrayOutputStream()
                // The part list in the completion request is ignored and every stored part is
                // joined in part-number order. Real S3 joins only the listed parts and derives the
                // ETag from the parts' digests, not from the whole object's MD5.
                parts.toSortedMap().values.forEach { whole.write(it) }
                buckets.getOrPut(bucket) { ConcurrentHashMap() }[key] = whole.toByteArray()
                200 to "<CompleteMultipartUploadResult><Bucket>$bucket</Bucket><Key>$key</Key>" +
                    "<ETag>\"${md5(whole.toByteArray())}-${parts.size}\"</ETag></CompleteMultipartUploadResult>"
            }
            // An unknown upload id still gets 204 here, where real S3 answers NoSuchUpload.
            exchange.requestMethod == "DELETE" && uploadId != null -> {
                uploads.remove(uploadId)
                204 to ""
            }
            exchange.requestMethod == "PUT" -> {
                buckets.getOrPut(bucket) { ConcurrentHashMap() }[key] = content
                exchange.responseHeaders.add("ETag", "\"${md5(content)}\"")
                200 to ""
            }
            else -> 405 to s3Error("MethodNotAllowed", exchange.requestMethod)
        }
    }

    /** The payload of an aws-chunked body: "<hex size>;chunk-signature=<sig>\r\n<bytes>\r\n" ... up to size 0. */
    private fun decodeChunks(body: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        var position = 0
        while (true) {
            var lineEnd = position
            while (body[lineEnd] != '\r'.code.toByte()) lineEnd++
            val size = String(body, position, lineEnd - position).substringBefore(';').toInt(16)
            if (size == 0) return out.toByteArray()
            out.write(body, lineEnd + 2, size)
            position = lineEnd + 2 + size + 2
        }
    }

    private fun md5(bytes: ByteArray) =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun s3Error(code: String, message: String) = "<Error><Code>$code</Code><Message>$message</Message></Error>"
}
